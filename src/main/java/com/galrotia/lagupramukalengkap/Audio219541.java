/*
 * Shows one playlist of tracks and drives playback through a bound AudioService, with a bound
 * AudioCacheService tracking which tracks are cached, downloading or playing. onCreate either
 * builds the playlist straight from resource arrays or asks the playlist manager service to load
 * or expand it; the answer comes back as a local broadcast that PlaylistManagerReceiver turns into
 * currentPlaylist. onStart binds both services and registers the receivers, and onStop saves the
 * list, cancels the cache sync and undoes all of it. When the player connects, the list is handed
 * to the service or the service's copy is adopted, and any requested automatic playback runs.
 * Ringtone, notification and alarm requests keep pendingRequestCode and pendingTrack across
 * permission prompts, and track info goes through a progress dialog, a background metadata task
 * and a second dialog.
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
 * An activity that shows an audio playlist together with playback controls.
 */
public class Audio219541 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /*
     * ****                 ****
     * ****                 ****
     * ****   Dialog IDs    ****
     * ****                 ****
     * ****                 ****
     */
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Dialog ids for the legacy showDialog/removeDialog calls; onCreateDialog and onPrepareDialog
     * switch on them, and any other id is passed to the base class, so a new dialog needs an id
     * that differs from both.
     */
    private static final int DIALOG_PROGRESS = 3;

    /*
     * ****                       ****
     * ****                       ****
     * ****   SaveInstanceState   ****
     * ****                       ****
     * ****                       ****
     */
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    /**
     * Keys for the instance-state Bundle. Each is written in onSaveInstanceState and read back in
     * onCreate, so only the put and get calls for a key need to agree on its string.
     */
    private static final String LAST_BAD_7_5_HTML = "LastBad7Html";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL = "TrackInfoScrollY";
    private static final String REFRESH = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATUS_TEXT = "StatusText";

    private static boolean enabled = true;


    /**
     * Shared by every instance of this activity; isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static AndromoActivity.ParentActivityChecker parentChecker = new AndromoActivity.ParentActivityChecker();


    /**
     * -1 means no color has been resolved yet; onCreate replaces it with the accent color once,
     * and the share fallback text is built from AppColors.getName for this value.
     */
    int appColor = -1;
    /**
     * Last background color reported by onToolbarSwatchReady, used for the music-controls strip.
     */
    private int toolbarColor;
    /**
     * The text last put in the track-title view. setTrackTitle keeps it even when the view is
     * missing, and it is saved and restored so the title survives recreation; several checks
     * compare it with the no_track string.
     */
    private String statusText;
    /*
     * ****                       ****
     * ****                       ****
     * ****   Member variables    ****
     * ****                       ****
     * ****                       ****
     */
    private int pendingRequestCode = -1;
    /**
     * Together with pendingRequestCode, holds a ringtone request (codes 1, 2, 3) and its track
     * while a permission dialog, the system permission prompt or the write-settings screen is
     * open. -1 in either means nothing is pending, and every exit path resets both together.
     */
    private int pendingTrack = -1;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Tint colors for the player controls; applyColors overwrites them, and mainColor marks active
     * shuffle and repeat indicators while subColor marks inactive ones.
     */
    private int mainColor = -536870913;
    private int subColor = -536870913;
    /**
     * Set in playerConnection once the bind completes and cleared in onDestroy; binding is
     * asynchronous, so each use checks for null first.
     */
    private AudioService audioService;
    /**
     * serviceBound is true between onServiceConnected and onStop or disconnection; serviceBinding
     * covers the gap after bindService is called, so onStart does not bind a second time before
     * the connection arrives.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Each flag gates one entry of the track context menu or the share action in the options menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Next visibility for the current-time text; the blinker's runnable applies it and then flips
     * it.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so posted runnables run on the
     * UI thread; it is used to move dialog work to the next turn of the main loop.
     */
    private final Handler handler = new Handler();
    /**
     * Registered with the LocalBroadcastManager in onStart and unregistered in onStop; null means
     * the receiver is not registered, which is what onStart tests before registering.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Bound cache service; null until cacheConnection connects. Context-menu actions fall back to
     * start-service intents while it is null.
     */
    private AudioCacheService audioCache;
    private boolean cacheBound;

    /**
     * Rotation of the default display, recorded in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none. It is consumed
     * once, by refreshAdapter or playerConnection, whichever first has both a playlist and a
     * service.
     */
    private int autoPlayTrack = -1;
    /**
     * At most one sync runs at a time: syncCache cancels the previous task before starting a new
     * one, and onStop cancels it.
     */
    private CacheSyncTask cacheTask;
    /**
     * Views looked up on first use; titleView and seekBar are cleared in onStop so later code
     * looks them up again.
     */
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * A {@code SeekBar} that shows the current position within the playing track.
     */
    private SeekBar seekBar;

    /**
     * The inflated content of the track info dialog.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info dialog's ScrollView. It is saved while the dialog
     * is showing, restored from the Bundle, reapplied in onPrepareDialog and reset to 0 for new
     * info.
     */
    int trackInfoScrollY;
    /**
     * Texts for the track-info dialog. A null or empty value hides that section, heading and
     * divider included, and title falls back to the track_has_no_title string.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null means a lookup is in progress. It is saved in the
     * Bundle so onCreate can report a lookup as still active after recreation.
     */
    AudioItem pendingItem;
    /**
     * Running metadata task; cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask infoTask;
    /**
     * Declared volatile so a write on one thread is seen on another. When an item's uri equals
     * this value, onPrepareDialog skips the stream fetch and shows the item's own title and
     * description.
     */
    volatile String lastBadHtml;

    /**
     * True when Playlist.isExpandable reports that the track arrays must be expanded by the
     * playlist manager; it decides whether onCreate, onRestart and onStop load, expand or save the
     * list through that service.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from a notification; the first track is then
     * played once, when both a playlist and a connected service exist.
     */
    private boolean autoPlayPending;
    /**
     * Set while the activity retains its instance for a configuration change.
     */
    private boolean retaining;

    /**
     * The list that shows the tracks of the playlist.
     */
    protected RecyclerView recycler;
    /**
     * Shared by savePosition, which reads the first fully visible row, and refreshAdapter, which
     * scrolls back to it.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * refreshItem is the options-menu Refresh item, null when the menu lacks it. refreshing
     * records that a spinner was asked for before that item existed, so onCreateOptionsMenu can
     * show it later.
     */
    private MenuItem refreshItem;
    private boolean refreshing;
    /**
     * Indicates if the options menu offers a "Refresh" action for the playlist.
     */
    private boolean needsRefresh;
    /**
     * True while the track-info dialog is meant to be on screen; saved across recreation and
     * cleared by its OK and cancel handlers.
     */
    boolean showingTrackInfo;
    /**
     * The list this screen shows. It can be replaced by the service's own instance in
     * playerConnection, so both then share one selection.
     */
    private Playlist currentPlaylist;
    private ProgressTracker progressTracker;
    /**
     * Each time the BlinkController runs this, the current-time text is shown or hidden in turn,
     * giving a blink while playback is paused; stopBlink ends it and forces the text visible.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Polls the service once a second while playing: it reads the position, updates the bar and
     * the time text, and re-posts itself on the SeekBar only while isPlaying is true, so the loop
     * ends by itself on pause or stop. A position of -1 shows as 0:00, and the bar's own range
     * clamps the -1 progress.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int position = audioService.getPosition();

                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * Creates and returns the "listening to" text for the given item.
     *
     * @param audioItem The item about which we are to create text, or null.
     * @return The text about the given audio item.
     */
    private String getListeningToText(AudioItem audioItem) {
        // Builds the name from title, then artist, album and year in parentheses, skipping empty
        // parts. Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)";
        // with only a year it gives "Song (1999)". Radio stations then get " " plus their uri. A
        // null item leaves the name empty, and the name is still passed to the listening_to
        // format.
        String name = "";

        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                if (haveArtist || haveAlbum || haveYear) {
                    title += " (";
                    if (haveArtist) {
                        title += artist;
                        if (haveAlbum) {
                            title += ", " + album;
                        }
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveAlbum) {
                        title += album;
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveYear) {
                        title += year;
                    }
                    title += ")";
                }
                // For radio stations the stream address is appended after the parenthesized
                // details, separated by one space.
                if (audioItem.isRadioStation()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }
                name = title;
            } else {
                // Without a title, fall back to the item's URI.
                String uri = audioItem.uri;

                if (uri != null && uri.length() > 0) {
                    name = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, name);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Three paths. If storage write permission is missing and the platform asks for a rationale,
     * the app's own dialog is shown before the system prompt; if it is missing otherwise, the
     * system prompt opens at once and onRequestPermissionsResult finishes the job; if it is
     * granted, the sound is set now and the pending request is cleared. Codes 1, 2 and 3 mean
     * ringtone, notification and alarm, matching the context-menu group ids.
     */
    private void requestRingtone(final int requestCode, int track) {
        pendingRequestCode = requestCode;
        pendingTrack = track;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses pendingRequestCode, which equals requestCode here,
                                        // because this listener runs later from the dialog.
                                        ActivityCompat.requestPermissions(Audio219541.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    // Any answer other than OK drops the pending request, so a
                                    // later permission or settings result does not replay it.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrack = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingTrack = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission already granted: map the code to its RingtoneManager type and set the
            // sound directly.
            switch (requestCode) {
                case 3:
                    setRingtone(track, RingtoneManager.TYPE_ALARM);
                    break;
                case 2:
                    setRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 1:
                    setRingtone(track, RingtoneManager.TYPE_RINGTONE);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrack = -1;
        }
    }

    /**
     * On API 23 and later, writing system sound settings needs a grant from the system settings
     * screen. The request is stored first, then the user is sent to that screen for this app's
     * package; it returns through onActivityResult with code 50, where requestRingtone is retried.
     */
    private void requestWriteSettings(int requestCode, int track) {
        pendingRequestCode = requestCode;
        pendingTrack = track;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.galrotia.lagupramukalengkap"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrack = -1;
                    }
                }
        );
    }

    /**
     * The same click listener serves both buttons and tells them apart by its which argument; the
     * cancel listener covers back and outside touches, which call neither button.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Below API 23 there is no runtime check for writing system settings, so it is treated as
     * granted.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as having telephony, so the ringtone option stays; only
     * PHONE_TYPE_NONE removes it.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * A null uri returns false, so a live stream without a uri goes straight to showTrackInfo with
     * an empty result instead of a fetch.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The track comes from pendingTrack, stored before the prompt, because the result carries
        // only the code. Empty result arrays mean the prompt was cancelled, and nothing is set.
        // The pending request is cleared for every code, including those passed to the base class.
        switch (requestCode) {
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingRequestCode = -1;
        pendingTrack = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing maxAgeMillis as
     * the accepted age. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast;
     * the latter makes the receiver expand the list from resources instead.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.galrotia.lagupramukalengkap.Audio219541.PlaylistManager.action.LOAD",
                null, this, Audio219541_PlaylistManager.class);
        intent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILENAME",
                "Audio219541_playlist.json");
        intent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    /*
     * **********************
     * **********************
     * **********************
     * ****              ****
     * ****              ****
     * ****    Life      ****
     * ****  Cycle       ****
     * ****              ****
     * ****              ****
     * **********************
     * **********************
     * **********************
     */

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the return from the write-settings screen. The grant is checked directly with
        // canWriteSettings instead of from resultCode; when granted, the stored request is
        // replayed, which may still ask for storage permission.
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrack != -1) {
                        requestRingtone(pendingRequestCode, pendingTrack);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrack = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio219541_activity_title);

        // Inflate the music-controls sub layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // With the inflated id set to NO_ID, the inflated root keeps the id from its own layout
        // instead of taking the stub's id.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The button fields may already be set when onCreate runs again on the same object, so
        // they are looked up only when null; updatePlayControls uses the same lazy lookup.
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
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        // The layout must contain the recycler: it is used without a null check here and in
        // refreshAdapter, onClick and the receivers.
        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        if (appColor == -1) {
            appColor = AppColors.getAccentColor(this);
        }

        // True if the info dialog was open or a lookup was in flight before recreation. In that
        // case an expandable list is loaded with a max age of 0 instead of one day.
        boolean trackInfoActive = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            trackInfoActive = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_7_5_HTML);
            pendingItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (pendingItem != null) {
                trackInfoActive = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            // The restored title text is put back at once instead of waiting for the service
            // connection.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshing = savedInstanceState.getBoolean(REFRESH);
            needsRefresh = savedInstanceState.getBoolean(NEED_REFRESH);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Example: a first launch from the launcher gives true; a rotation (Bundle present) or a
        // launch with fromNotification gives false, so playback is not restarted.
        autoPlayPending = (savedInstanceState == null && !fromNotification);

        // When the manager is already loading or expanding, for instance from before a recreation,
        // no new request is made; its broadcast will reach the receivers registered in onStart.
        // The expandable flag is recomputed only on a fresh create because the Bundle restored it
        // otherwise, and the spinner is shown only for an expansion.
        if (Audio219541_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio219541_track_types, R.array.Audio219541_track_files);
                needsRefresh = playlistExpandable;
            }

            if (Audio219541_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        } else {
            // Otherwise an expandable list is loaded asynchronously, accepting a saved copy up to
            // 86,400,000 ms (one day) old, while a plain list is built right here from the four
            // resource arrays and shown at once.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio219541_track_types, R.array.Audio219541_track_files);
            if (playlistExpandable) {
                needsRefresh = true;
                loadPlaylist(!showingTrackInfo && !trackInfoActive ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Kept identical to the id set in expandPlaylist, so both ways of building the
                // list produce the same id.
                expander.id = "Audio219541/playlist_698021_495624_219541";
                expander = expander.fromResources(this, R.array.Audio219541_track_files,
                            R.array.Audio219541_track_titles, R.array.Audio219541_track_descriptions,
                            R.array.Audio219541_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                // Shuffle and repeat start from the values saved in preferences, so the list opens
                // in the user's last chosen modes.
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                currentPlaylist = expander.build();
                refreshAdapter();
            }
        }
        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember the current display rotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 tells applyColors to take the text color from the toolbar theme.
        applyColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        // Called once per id by showDialog; later shows reuse the dialog and only call
        // onPrepareDialog, until removeDialog discards it so the next showDialog creates it anew.
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Closing the dialog either way clears the flag, so a recreation
                                // does not reopen it and onPrepareDialog stops filling it.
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
                break;
            case DIALOG_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the lookup, clears pendingItem so it is not
                // saved, and removes the dialog so the next lookup builds a fresh one. With no
                // task running, the dialog is left as it is.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share item is pinned to the action bar with the share icon when sharing is enabled.
        // The Refresh item exists only when the list needs refreshing; if an expansion started
        // before the menu existed, the spinner is applied now.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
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
        if (needsRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshing) {
                showRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancels the lookup with interruption and drops the pending item and the service
        // reference; unbinding and receiver removal already happen in onStop.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        // handled marks items dealt with here; anything else goes to the base class, and the
        // method returns false only when the base class also declines. The shuffle cases leave
        // handled false, so they are offered to the base class as well.
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // Refresh saves the scroll position, then re-expands the list from resources,
                // which shows the spinner until PLAYLIST_EXPANDED or an expansion error arrives.
                savePosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_single:
                // Repeat choices count as handled only when a playlist exists; without one they
                // fall through to the base class.
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // Stop is sent as an intent to the service's own stop action; without a connected
            // service nothing is sent but the item still counts as handled.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.share:
                // The share text prefers the service's now-playing text, treating the no_track
                // string as empty, and radio stations add their uri. Without a track in the
                // service it is built from the playlist's current item. Example: nothing selected
                // anywhere gives listening_to with the app color's name.
                String listeningToText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String name = audioService.getNowPlayingText();
                    if (name != null && name.length() > 0) {
                        if (name.equals(getString(R.string.no_track))) {
                            name = "";
                        }
                    }
                    if (name != null && name.length() > 0) {
                        listeningToText = getString(R.string.listening_to, name);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRadioStation()) {
                        if (listeningToText.length() > 0) {
                            listeningToText += " ";
                        }
                        listeningToText += audioItem.uri;
                    }
                } else {
                    if (currentPlaylist != null) {
                        int trackIndex = currentPlaylist.getCurrentIndex();
                        if (trackIndex != -1) {
                            listeningToText = getListeningToText(currentPlaylist.getCurrentItem());
                        }
                    }
                }

                if (!(listeningToText.length() > 0)) {
                    listeningToText = getString(R.string.listening_to,
                            AppColors.getName(this, appColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningToText);
                startActivity(intent);
                handled = true;
                break;
            default:
                break;
        }
        if (!handled) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void onPause() {
        // Persists the first fully visible row, playback state and current track before the
        // activity may be stopped or killed.
        super.onPause();

        savePosition();

        retaining = false;
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        // DIALOG_PROGRESS starts the lookup for pendingItem here, every time the dialog is shown.
        // Live streams with a uri not equal to lastBadHtml get a MetadataFetchTask; other live
        // streams show at once with an empty result; files and assets get a tag-reading task. Each
        // completion goes to a listener holding this activity and the item.
        super.onPrepareDialog(dialogId, dialog);

        switch (dialogId) {
            case DIALOG_PROGRESS:
                AudioItem audioItem = pendingItem;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        if (isNewHtml(audioItem.uri)) {
                            pendingItem = audioItem;
                            MetadataFetchTask fetchTask = new MetadataFetchTask(new Audio219541StreamInfoListener(this, audioItem));
                            infoTask = fetchTask;
                            fetchTask.execute(audioItem.uri);
                        } else {
                            showTrackInfo(audioItem, TrackResult.empty());
                        }
                    } else {
                        // For files and assets, the tags read from the track are shown with the
                        // item's title and description; without tags, only those two are shown.
                        pendingItem = audioItem;
                        TrackInfoCallback completionHandler = new Audio219541TrackInfoListener(this, audioItem);
                        if (audioItem.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(completionHandler);
                            infoTask = assetTask;
                            try {
                                // Asset paths are relative to the playlist's folder. Example:
                                // folder "audio" and uri "a.mp3" open "audio/a.mp3"; a null or
                                // empty folder opens "a.mp3".
                                String relativePath = audioItem.uri;
                                String folder = (currentPlaylist != null) ? currentPlaylist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    relativePath = folder + "/" + relativePath;
                                }
                                AssetFileDescriptor fd = getAssets().openFd(relativePath);
                                assetTask.execute(fd);
                            } catch (IOException ioe) {
                                ioe.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Audio219541BasicTrackInfoRunnable(this, audioItem));
                                }
                            }
                        } else {
                            FileMetadataTask fileTask = new FileMetadataTask(completionHandler);
                            infoTask = fileTask;
                            fileTask.execute(audioItem.uri);
                        }
                    }
                } else {
                    // There is no pending item, for example after the fetch was cancelled. The
                    // empty progress dialog is removed, with a failure toast, on the next turn of
                    // the main loop rather than while it is still being prepared.
                    if (handler != null) {
                        handler.post(new Audio219541TrackInfoErrorRunnable(this));
                    }
                }
                break;
            // Fills the dialog only while it is meant to be visible. Each of the five sections
            // (artist, album, year, trackInfoShoutcast, description) shows its heading, divider
            // and text when the text is non-empty, and hides all three otherwise.
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    // Title
                    TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        String title;
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            title = trackInfoTitle;
                        } else {
                            title = getString(R.string.track_has_no_title);
                        }
                        titleTextView.setText(title);
                    }
                    // Artist
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView view = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoArtist);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }
                    // Album
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    view = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoAlbum);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }
                    // Year
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    view = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoYear);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }
                    // Shoutcast
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoShoutcast);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }
                    // Description
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    view = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoDescription);
                            view.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the new text has been laid
                            // out; scrolling before layout would have no height to move into.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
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
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the shuffle and repeat modes stored in
        // preferences, so the menu reflects changes made through the indicator buttons too.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu submenu = shuffleItem.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                MenuItem modeItem = submenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSubmenu = repeatItem.getSubMenu();
            if (repeatSubmenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                int itemId = R.id.repeat_mode_off;
                // "Repeat off" is the default.
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem repeatModeItem = repeatSubmenu.findItem(itemId);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists are reread on return: a manager status of EXPANDED triggers a new
        // expansion, SAVED reloads the saved file accepting one day of age, and any other status
        // leaves the list alone.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio219541_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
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
        // Marked before the base call returns the retained object.
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // GETTING_TRACK_INFO is written only when a lookup is pending, so its absence means none.
        // The scroll offset is read from the live view, and only while the dialog is showing.
        super.onSaveInstanceState(outState);
        AudioItem audioItem = pendingItem;
        if (audioItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, audioItem);
        }
        outState.putString(LAST_BAD_7_5_HTML, lastBadHtml);

        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt(TRACK_INFO_SCROLL, trackInfoScrollY);
                }
            }
        }

        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);

        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);

        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);

        outState.putString(TRACK_INFO_YEAR, trackInfoYear);

        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);

        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(REFRESH, refreshing);
        outState.putBoolean(NEED_REFRESH, needsRefresh);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Both flags are checked so a second onStart before the connection arrives does not bind
        // twice.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent intent = new Intent("com.galrotia.lagupramukalengkap.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.galrotia.lagupramukalengkap.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        // The track cache is bound the same way; cacheConnection loads this screen's cache and
        // syncs the list.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when its field is null and only with the
        // LocalBroadcastManager, so it hears broadcasts sent inside this process; every filter
        // carries CATEGORY_DEFAULT.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galrotia.lagupramukalengkap.broadcast.STATE_CHANGED");
            filter.addAction("com.galrotia.lagupramukalengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.galrotia.lagupramukalengkap.broadcast.POSITION_CHANGED");
            filter.addAction("com.galrotia.lagupramukalengkap.broadcast.TRACK_CHANGED");
            filter.addAction("com.galrotia.lagupramukalengkap.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galrotia.lagupramukalengkap.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.galrotia.lagupramukalengkap.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.galrotia.lagupramukalengkap.Audio219541.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.galrotia.lagupramukalengkap.Audio219541.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.galrotia.lagupramukalengkap.Audio219541.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.galrotia.lagupramukalengkap.Audio219541.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.galrotia.lagupramukalengkap.Audio219541.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Shows the player state at once with whatever service reference is held; playerConnection
        // calls refreshPlayer again when the bind completes.
        refreshPlayer();
    }

    @Override
    protected void onStop() {
        // The list is saved first, unless the manager is still saving or expanding. Then the cache
        // sync is cancelled, both services are unbound, the receivers are removed, and the cached
        // title view and seek bar are dropped so the next refreshPlayer looks them up again.
        super.onStop();

        if (playlistExpandable && !Audio219541_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistState();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            // serviceBinding is also reset so the next onStart can bind again.
            serviceBinding = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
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
        hideRefreshSpinner();
    }

    /**
     * Applies the toolbar's swatch to the music controls.
     *
     * @param parentColor The background color for the music controls, or -1 if none is known.
     * @param textColor   The suggested color for text and icons, or -1 if none is known.
     */
    @Override
    protected void onToolbarSwatchReady(int parentColor, int textColor) {
        // -1 means no swatch color was found: the controls keep their background, but applyColors
        // still runs with the text color.
        if (parentColor != -1) {
            toolbarColor = parentColor;

            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Fills the context menu for a track.
     *
     * @param contextMenu The {@link android.view.ContextMenu} to fill.
     * @param position    The user's selected position in the list.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu contextMenu, int position) {
        // The group id encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 track
        // info) and the item id carries the row position, which onContextItemSelected reads back.
        // An invalid position gives an empty menu; a null item still gets the sound and share
        // entries but no track info. The ringtone entry also needs telephony.
        if (currentPlaylist != null) {
            if (currentPlaylist.isValidIndex(position)) {
                AudioItem audioItem = currentPlaylist.getItem(position);
                if (audioItem != null) {
                    contextMenu.setHeaderTitle(audioItem.title);
                    contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneEnabled) {
                    if (hasTelephony()) {
                        contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                    }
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
     * Handles the selection of a context menu item.
     *
     * @param menuItem The menu item that was selected; its item id is the track position.
     * @return {@code true} if we handled the selection.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // An item id of -1 carries no row position and goes to the base class. Otherwise the group
        // id selects the action and the item id is the track index. Groups 1 to 3 need the
        // write-settings grant before the storage permission step.
        boolean trackEvent = false;
        Intent intent = null, serviceIntent;
        AudioItem audioItem;
        int id = menuItem.getItemId();
        if (id == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        // Example: "ringtone" on row 5 gives group 1, id 5. If settings are
                        // writable, requestRingtone(1, 5) runs now; otherwise
                        // requestWriteSettings(1, 5) stores the request, and onActivityResult
                        // replays requestRingtone(1, 5) once the grant is confirmed.
                        requestRingtone(1, id);
                    } else {
                        requestWriteSettings(1, id);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestRingtone(2, id);
                    } else {
                        requestWriteSettings(2, id);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestRingtone(3, id);
                    } else {
                        requestWriteSettings(3, id);
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    if (currentPlaylist != null) {
                        audioItem = currentPlaylist.getItem(id);
                        if (audioItem != null) {
                            String listeningTo = getListeningToText(audioItem);

                            if (!(listeningTo.length() > 0)) {
                                listeningTo = getString(R.string.listening_to,
                                        AppColors.getName(this, appColor));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Group 11 downloads a remote, non-live track and plays it when done. The PLAY intent,
            // with track index, playlist id, manager prefix, title and a reload intent, is wrapped
            // in a PendingIntent for the cache to fire. Each PendingIntent gets a fresh request
            // code from IdGenerator so the system does not merge it with an earlier one. Without a
            // bound cache, the request goes as a DOWNLOAD intent.
            case 11:
                if (currentPlaylist != null) {
                    audioItem = currentPlaylist.getItem(id);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        int requestCode = IdGenerator.next();
                        Playlist source = currentPlaylist;
                        String preferredTitle = audioItem.title;

                        serviceIntent = new Intent("com.galrotia.lagupramukalengkap.audio.action.PLAY", null, this,
                                AudioService.class);
                        serviceIntent.putExtra("com.galrotia.lagupramukalengkap.extra.TRACK_INDEX", id);
                        serviceIntent.putExtra("com.galrotia.lagupramukalengkap.extra.PLAYER_TYPE", 0);
                        if (source != null) {
                            serviceIntent.putExtra("com.galrotia.lagupramukalengkap.extra.PLAYLIST_ID", source.id);
                        }
                        serviceIntent.putExtra("com.galrotia.lagupramukalengkap.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio219541_PlaylistManager.getActionPrefix());
                        if (preferredTitle != null && !preferredTitle.isEmpty()) {
                            serviceIntent.putExtra("com.galrotia.lagupramukalengkap.extra.TITLE", preferredTitle);
                        }
                        Intent playlistLoadIntent =
                                Audio219541_PlaylistManager.createLoadIntent(this,
                                        "Audio219541_playlist.json");
                        serviceIntent.putExtra("com.galrotia.lagupramukalengkap.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(),
                                        playlistLoadIntent, 0));

                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, serviceIntent, 0);
                        if (autoplayIntent != null) {
                            if (audioCache != null) {
                                audioCache.startDownload(audioItem.uri, false, true, autoplayIntent);
                            } else {
                                serviceIntent = new Intent("com.galrotia.lagupramukalengkap.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                serviceIntent.putExtra("com.galrotia.lagupramukalengkap.extra.FROM_URI", audioItem.uri);
                                serviceIntent.putExtra("com.galrotia.lagupramukalengkap.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.galrotia.lagupramukalengkap.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(serviceIntent);
                            }
                            trackEvent = true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Group 12 downloads a remote, non-live track without playing it afterwards, directly
            // or through a DOWNLOAD intent.
            case 12:
                if (currentPlaylist != null) {
                    audioItem = currentPlaylist.getItem(id);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        if (audioCache != null) {
                            audioCache.download(audioItem.uri);
                        } else {
                            serviceIntent = new Intent("com.galrotia.lagupramukalengkap.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            serviceIntent.putExtra("com.galrotia.lagupramukalengkap.extra.FROM_URI", audioItem.uri);
                            serviceIntent.putExtra("com.galrotia.lagupramukalengkap.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        }
                    }
                }
                break;
            // Group 13 cancels a download, and needs the cache service to be bound.
            case 13:
                if (currentPlaylist != null && audioCache != null) {
                    audioItem = currentPlaylist.getItem(id);
                    if (audioItem != null) {
                        audioCache.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(id);
                trackEvent = true;
                break;
            // Groups 16 and 17 pause or stop only when the service holds this playlist and the row
            // is its current track; the start position is zeroed and auto-play turned off before
            // the intent is sent.
            case 16:
                if (audioService != null && currentPlaylist != null
                        && currentPlaylist.isSameAs(audioService.getPlaylist())
                        && currentPlaylist.isCurrentIndex(id)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            case 17:
                if (audioService != null && currentPlaylist != null
                        && currentPlaylist.isSameAs(audioService.getPlaylist())
                        && currentPlaylist.isCurrentIndex(id)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            // Group 18 resets a track's saved progress. For the service's current track it also
            // seeks to 0; for other tracks only the cache progress is reset, which needs the bound
            // cache. The list is redrawn only if a reset happened.
            case 18:
                if (audioService != null && currentPlaylist != null) {
                    boolean reset = false;
                    if (currentPlaylist.isSameAs(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(id)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCache != null) {
                            audioCache.setProgress2(currentPlaylist.getUri(id), 0);
                        }
                        reset = true;
                    } else if (audioCache != null) {
                        audioCache.setProgress2(currentPlaylist.getUri(id), 0);
                        reset = true;
                    }
                    if (reset) {
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Group 19 deletes the cached copy, directly or through a DELETE intent.
            case 19:
                if (currentPlaylist != null) {
                    audioItem = currentPlaylist.getItem(id);
                    if (audioItem != null) {
                        if (audioCache != null) {
                            audioCache.delete(audioItem.uri);
                        } else {
                            serviceIntent = new Intent("com.galrotia.lagupramukalengkap.AudioCache.action.DELETE",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            serviceIntent.putExtra("com.galrotia.lagupramukalengkap.extra.FROM_URI", audioItem.uri);
                            startService(serviceIntent);
                        }
                    }
                }
                break;
            // pendingItem must be set before showDialog, because onPrepareDialog for
            // DIALOG_PROGRESS reads it to start the lookup.
            case 6:
                if (currentPlaylist != null) {
                    AudioItem selectedItem = currentPlaylist.getItem(id);
                    if (selectedItem != null) {
                        selectedItem.type.isLiveStream();
                        pendingItem = selectedItem;
                        showDialog(DIALOG_PROGRESS);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        // Analytics helpers run for actions that start playback.
        if (trackEvent) {
            getEventName();
            getActivityTitleForAnalytics();
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    intent.putExtra("com.galrotia.lagupramukalengkap.extra.TRACK_INDEX",
                            currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
                    intent.putExtra("com.galrotia.lagupramukalengkap.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    if (currentPlaylist != null) {
                        currentPlaylist.previous();
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    if (currentPlaylist != null) {
                        currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Starts playing the track at the position specified.
     *
     * @param position The position of a track in the playlist.
     */
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio219541_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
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
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Label for the sound type in toasts; any type other than alarm, notification or ringtone
     * throws IllegalArgumentException.
     */
    private String getTypeName(int ringtoneType) {
        int resid;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                resid = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resid = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resid = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resid);
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible (NO_POSITION, -1), plus
     * playback state and current track, in this activity's own preferences file. commit writes
     * synchronously, so the values are on disk before onPause returns; refreshAdapter reads
     * listIndex back.
     */
    private void savePosition() {
        if (layoutManager == null) {
            return;
        }
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == RecyclerView.NO_POSITION) {
            listIndex = 0;
        }
        SharedPreferences sp = getPreferences(MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                if (currentPlaylist != null) {
                    editor.putString("playerState", currentPlaylist.playbackState.name());
                    editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * The playlist's index is set first so the adapter can mark the row, and the item itself comes
     * from the adapter. With a connected service, the list is handed over and a PLAY intent for
     * the index sent; if the service is not bound yet, the same intent is used to bind, otherwise
     * refreshPlayer updates the controls. titleView is cleared so the title is looked up again.
     */
    private void playTrack(int trackIndex) {
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;

        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(currentPlaylist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("com.galrotia.lagupramukalengkap.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                titleView = null;
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlayer();
                }
            }
        }
    }

    /**
     * Creates the adapter the first time and later just swaps its playlist, then scrolls to the
     * saved row. Automatic playback runs only once both a playlist and a service exist; otherwise
     * autoPlayPending stays set for playerConnection. Example: a launch with AutoPlayTrack 3 and a
     * stopped service plays track 3, then clears autoPlayTrack.
     */
    private void refreshAdapter() {
        if (recycler == null) {
            return;
        }
        if (recycler.getAdapter() == null) {
            recycler.setAdapter(new PlaylistAdapter(this,
                    this, this, currentPlaylist, R.layout.audio_list_row_audio219541));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(currentPlaylist);
            }
        }
        SharedPreferences sp = getPreferences(MODE_PRIVATE);
        if (sp != null) {
            int listIndex = sp.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (currentPlaylist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = currentPlaylist.isSameAs(audioService.getPlaylist());
                // Parsed as stopped, or paused on another playlist. A service paused on this same
                // list is left alone, keeping the user's paused position.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean samePlaylist = currentPlaylist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Sets the given audio item as a ringtone, notification sound or alarm sound.
     *
     * @param id   The index of the audio item in the playlist.
     * @param type The ringtone type; used with the system's ringtone manager.
     * @see RingtoneManager#TYPE_ALARM
     * @see RingtoneManager#TYPE_NOTIFICATION
     * @see RingtoneManager#TYPE_RINGTONE
     */
    private void setRingtone(int id, int type) {
        // Checks run in order: storage mounted, a playlist, a valid index, not a live stream, and
        // telephony for the ringtone type, each failure giving a toast. The work is then handed to
        // SetRingtoneService with the item, the playlist folder and the type; its outcome comes
        // back as a broadcast to SetRingtoneReceiver.
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (currentPlaylist != null) {
            AudioItem audioItem = null;
            if (currentPlaylist.isValidIndex(id)) {
                audioItem = currentPlaylist.getItem(id);
            }
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getTypeName(type)),
                            Toast.LENGTH_LONG).show();
                    return;
                }
                if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.galrotia.lagupramukalengkap.SetRingtoneService.AUDIO_ITEM", audioItem);
                intent.putExtra("com.galrotia.lagupramukalengkap.SetRingtoneService.AUDIO_FOLDER",
                        currentPlaylist.folder);
                intent.putExtra("com.galrotia.lagupramukalengkap.SetRingtoneService.RINGTONE_TYPE",
                        type);
                startService(intent);
            } else {
                Toast.makeText(this,
                        R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Ends the track info fetch, so a recreation from this point saves no pending item.
     */
    void endTrackInfoLookup() {
        infoTask = null;
        pendingItem = null;
    }

    /**
     * Turns the track info texts that are not set into empty ones.
     */
    void fillTrackInfoFields() {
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
     * Clears the lookup state at once on the calling thread, then posts the UI work: remove the
     * progress dialog, fill the fields and show the info dialog. A null or the shared empty result
     * gives the item title and an empty trackInfoShoutcast. Otherwise the title is the item title,
     * a blank line and the song title, and trackInfoShoutcast lists status, listeners, peak,
     * maximum and bitrate, one per line.
     */
    void showTrackInfo(AudioItem item, TrackResult result) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_PROGRESS);
                    if (result == null || result == TrackResult.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String nl = System.getProperty("line.separator");
                        trackInfoTitle = result.getSongTitle().length() > 0 ?
                                item.title + nl + nl + result.getSongTitle() :
                                item.title;
                        StringBuilder sb = new StringBuilder();
                        // A non-zero status reads as online.
                        sb.append(getString(result.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline));
                        sb.append(nl);
                        sb.append(getString(R.string.metadata_current_listeners,
                                result.currentListeners, result.uniqueListeners));
                        sb.append(nl);
                        sb.append(getString(R.string.metadata_peak_listeners, result.peakListeners));
                        sb.append(nl);
                        sb.append(getString(R.string.metadata_max_listeners, result.maxListeners));
                        sb.append(nl);
                        sb.append(getString(R.string.metadata_bitrate, result.bitrate));
                        trackInfoShoutcast = sb.toString();
                    }
                    // Artist, album and year are blanked, so those sections stay hidden; the
                    // description always comes from the item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * textColor -1 means use the toolbar theme's text color, and with no theme mainColor keeps its
     * previous value. subColor is the theme's secondary text color derived from mainColor, or
     * mainColor itself. Transport buttons and time texts take mainColor, the shuffle and repeat
     * indicators subColor, until updateShuffleIcon and updateRepeatIcon recolor them by mode.
     */
    private void applyColors(int textColor) {
        if (textColor == -1) {
            // Take the main color from the toolbar theme, if there is one.
            int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.obtainStyle(this, toolbarThemeId));
                mainColor = textColor;
            }
        } else {
            mainColor = textColor;
        }

        subColor = mainColor;
        int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            subColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainStyle(this, toolbarThemeId), mainColor);
        }
        ImageView ib = (ImageView) findViewById(R.id.play);
        if (ib != null) {
            ib.setColorFilter(mainColor, PorterDuff.Mode.SRC_IN);
        }
        ib = (ImageView) findViewById(R.id.pause);
        if (ib != null) {
            ib.setColorFilter(mainColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(mainColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(mainColor);
        }
        ib = (ImageView) findViewById(R.id.prev);
        if (ib != null) {
            ib.setColorFilter(mainColor, PorterDuff.Mode.SRC_IN);
        }
        ib = (ImageView) findViewById(R.id.next);
        if (ib != null) {
            ib.setColorFilter(mainColor, PorterDuff.Mode.SRC_IN);
        }
        ib = (ImageView) findViewById(R.id.indicator_shuffle);
        if (ib != null) {
            ib.setColorFilter(subColor, PorterDuff.Mode.SRC_IN);
        }
        ib = (ImageView) findViewById(R.id.indicator_repeat);
        if (ib != null) {
            ib.setColorFilter(subColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(mainColor);
        }

    }

    /**
     * statusText is updated even when the view is missing, so the saved state still holds the
     * latest title.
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

    private void setCurrentTime(String value) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(value);
        }
    }

    private void setTotalTime(String value) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(value);
        }
    }

    /**
     * The pause button shows only while the service plays this very list; in every other case the
     * play button shows, and exactly one of the two is visible.
     */
    private void updatePlayControls(boolean playing) {
        playing = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Places an empty playlist carrying this screen's id and modes in the manager's shared slot
     * before sending EXPAND with the four resource-array ids and the file name.
     * SAVE_AFTER_EXPANDING is set, and the result is picked up by PlaylistManagerReceiver on
     * PLAYLIST_EXPANDED. The application context is used for the intent.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.galrotia.lagupramukalengkap.Audio219541.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Audio219541_PlaylistManager.class);
        // Hand the playlist manager an empty playlist with this activity's settings to expand into.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio219541/playlist_698021_495624_219541";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio219541_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio219541_track_files);
        intent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio219541_track_titles);
        intent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio219541_track_descriptions);
        intent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio219541_track_types);

        intent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILENAME",
                "Audio219541_playlist.json");
        intent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshSpinner();
    }

    /**
     * Without the menu item yet, refreshing becomes true so onCreateOptionsMenu shows the spinner
     * later. Example: an expansion started in onCreate sets refreshing to true, and the menu built
     * afterwards expands the Refresh item.
     */
    private void showRefreshSpinner() {
        refreshing = (refreshItem == null);

        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
        }
    }

    /**
     * Collapses the action view and clears the deferred request, so a menu built later shows no
     * spinner.
     */
    private void hideRefreshSpinner() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshing = false;
    }

    /**
     * The seek bar is looked up again each time, and without it nothing is updated. When the
     * service does not hold this list, the controls reset to 0:00, no_track and play. Otherwise
     * the bar gets the duration as its maximum, the title the now-playing text, the times the
     * current position and duration (-1 shows 0:00), and polling starts while playing.
     */
    private void refreshPlayer() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        if (audioService == null || !isPlayingThisPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayControls(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlink();
            RecyclerView.Adapter adapter = recycler.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } else {
            String currentTime, totalTime;

            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());

                // The service's text replaces the title only when no title view is cached, no text
                // was set, or it still reads no_track, so a restored or error title is kept.
                if (titleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                final int oldProgress = audioService.getPosition();
                if (oldProgress != -1) {
                    seekBar.setProgress(oldProgress);
                    currentTime = TimeFormatter.format(oldProgress);
                } else {
                    seekBar.setProgress(0);
                    currentTime = "0:00";
                }
                setCurrentTime(currentTime);

                final int duration = audioService.getDuration();
                totalTime = duration != -1 ?
                        TimeFormatter.format(duration) : "0:00";
                setTotalTime(totalTime);
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags seek, and only while the service still holds this list at
                    // the moment of the drag; the time text follows the thumb either way.
                    if (fromUser && audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            updatePlayControls(audioService.isPlaying());
        }
    }

    /**
     * Hands the given playlist to the audio service, keeping the service's current track selected.
     */
    private void syncServicePlaylist(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches((Object) currentPlaylist)) {
                    if (!servicePlaylist.isSameAs(playlist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = playlist.indexOf(current);
                            if (index == -1) {
                                index = playlist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state so the rows show the right
                // playing or paused mark.
                playlist.playbackState = audioService.getState();
            }
            // Reached only when the service had no playlist or holds the same list. startPosition
            // is zeroed on every hand-over.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Applies the mode to both the activity's list and the service's list. The service's list is
     * reshuffled only when its order differs from the activity's freshly shuffled list, so a list
     * shared by both is not shuffled twice. The mode is then stored under PLAYLIST_MODE, where
     * getShuffleMode reads it.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String prompt) {
        Playlist list = currentPlaylist;
        if (list != null) {
            list.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                list.shuffle();
            }
        }
        list = audioService != null ? audioService.getPlaylist() : null;
        if (list != null) {
            list.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean different = currentPlaylist != null ?
                        !list.hasSameOrder(currentPlaylist) :
                        true;
                if (different) {
                    list.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences sp = getPrefs();
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (prompt != null && prompt.length() > 0) {
            showToast(prompt);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and uses mainColor; SEQUENTIAL restores the plain shuffle
     * drawable with subColor.
     */
    private void updateShuffleIcon(final Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;

            switch (mode) {
                case SHUFFLE:
                    color = mainColor;
                    break;
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = subColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(subColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * True when the service holds the same playlist, whether it is playing, paused or stopped.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && currentPlaylist != null &&
                currentPlaylist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Sent to the service through its setter and set on the local list, then stored under
     * REPEAT_MODE so later reads through getRepeatMode agree.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String prompt) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences sp = getPrefs();
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (prompt != null && prompt.length() > 0) {
            showToast(prompt);
        }
    }

    /**
     * OFF shows the plain repeat icon in subColor, ONE_TRACK the repeat-one icon in mainColor,
     * ALL_TRACKS the plain icon in mainColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        int color;

        if (view != null) {
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = subColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = mainColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = mainColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(subColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The stored name defaults to SEQUENTIAL. Enum valueOf either returns a constant or throws, so
     * the fallbacks below apply only when no preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences sp = getPrefs();
        if (sp != null) {
            mode = Playlist.ShuffleMode.valueOf(sp.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (currentPlaylist != null) {
                mode = currentPlaylist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Same scheme as getShuffleMode, with OFF as the default stored under REPEAT_MODE.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sp = getPrefs();
        if (sp != null) {
            repeatMode = Playlist.RepeatMode.valueOf(sp.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (currentPlaylist != null) {
                repeatMode = currentPlaylist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * One Toast is reused, so rapid indicator taps replace its text instead of queuing several
     * toasts.
     */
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
     * A fixed preferences file for the shuffle and repeat modes, separate from the
     * activity-private file used by savePosition and refreshAdapter.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.galrotia.lagupramukalengkap.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Starts a CacheSyncTask that brings the cache states of the list up to date.
     */
    private void syncCache() {
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        cacheTask = new CacheSyncTask();
        cacheTask.activity = this;
        cacheTask.execute();
    }

    /**
     * Needs the view to exist; it forces the text visible so a blink stopped in its hidden phase
     * does not leave the time blank.
     */
    private void stopBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Puts currentPlaylist in the manager's shared slot before sending SAVE with the file name,
     * since the intent carries only the name.
     */
    private void savePlaylistState() {
        Intent intent = new Intent("com.galrotia.lagupramukalengkap.Audio219541.PlaylistManager.action.SAVE", null,
                this, Audio219541_PlaylistManager.class);
        intent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILENAME",
                "Audio219541_playlist.json");
        Audio219541_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(intent);
    }

    /**
     * Takes the service from the binder's reference, marks it bound, refreshes the controls, and
     * starts blinking if the service is paused on this list.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder fromBinder = (ServiceBinder) binder;
            audioService = (AudioService) fromBinder.serviceReference.get();
            serviceBound = true;
            refreshPlayer();

            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }
            // There are three cases here. A service with an empty or missing list gets this
            // activity's list. A service already on the same list has its instance adopted, so the
            // activity and the service share one selection. A different list is left playing. Any
            // pending automatic playback then runs, as in refreshAdapter only when the service is
            // stopped, or paused on another playlist.
            if (currentPlaylist != null && audioService != null) {
                // An empty or missing list in the service gets this screen's list. A service on
                // the same list has its instance adopted here and in the adapter. A different list
                // is left playing.
                Playlist list = audioService.getPlaylist();
                if (list == null || list.size() == 0) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else if (currentPlaylist.isSameAs(list)) {
                    currentPlaylist = list;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(list);
                    }
                }
                boolean samePlaylist = currentPlaylist.isSameAs(audioService.getPlaylist());
                // Parsed as stopped, or paused on another playlist. Both auto-play flags are
                // cleared once the decision is made, played or not.
                boolean serviceIdle = audioService.isStopped() || audioService.isPaused() && !samePlaylist;
                if (autoPlayTrack >= 0) {
                    if (serviceIdle) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (serviceIdle) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService is kept until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * The cache first switches to its shared file, then loads this screen's cache file, and only
     * then does syncCache compare track states, so the sync sees the right data.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder fromBinder = (ServiceBinder) binder;
            audioCache = (AudioCacheService) fromBinder.serviceReference.get();
            cacheBound = true;

            audioCache.switchFile("audio_cache.dat");
            audioCache.requestLoad("Audio219541_cache.dat");
            syncCache();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            progressTracker = null;
        }
    };

    /**
     * Every broadcast is ignored unless the service holds this playlist. A state change updates
     * the controls and blinking for Playing, Paused, Stopped and Preparing, then redraws the rows
     * and resyncs cache states.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.galrotia.lagupramukalengkap.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.
                        getStringExtra("com.galrotia.lagupramukalengkap.extra.STATE");
                intent.getIntExtra("com.galrotia.lagupramukalengkap.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Playing:
                        refreshPlayer();
                        updatePlayControls(true);
                        stopBlink();
                        break;
                    case Paused:
                        updatePlayControls(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayControls(false);
                        stopBlink();
                        // On stop the title is blanked, unless it already reads no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayControls(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                syncCache();
            } else if ("com.galrotia.lagupramukalengkap.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra(
                            "com.galrotia.lagupramukalengkap.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.galrotia.lagupramukalengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra(
                        "com.galrotia.lagupramukalengkap.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped &&
                                statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            } else if (!"com.galrotia.lagupramukalengkap.broadcast.TRACK_CHANGED".equals(action)
                    && "com.galrotia.lagupramukalengkap.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra(
                        "com.galrotia.lagupramukalengkap.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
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
     * LOADED and EXPANDED both adopt the manager's list, apply the stored modes, sync it with the
     * service, refresh the rows and icons, and hand it to the service when the service had no list
     * or the old one. LOADED also writes the list back and refreshes the player. NOT_LOADED falls
     * back to expanding from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.galrotia.lagupramukalengkap.Audio219541.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean playingThisPlaylist = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // Decided against the old currentPlaylist, before it is replaced by the loaded
                    // list.
                    if (servicePlaylist == null || servicePlaylist.isSameAs(currentPlaylist)) {
                        playingThisPlaylist = true;
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newList = Audio219541_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    currentPlaylist = newList;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    syncServicePlaylist(currentPlaylist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylistState();
                    if (playingThisPlaylist) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }
                    refreshPlayer();

                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.galrotia.lagupramukalengkap.Audio219541.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.galrotia.lagupramukalengkap.Audio219541.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playingThisPlaylist = false;

                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSameAs(currentPlaylist)) {
                        playingThisPlaylist = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newList = Audio219541_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    currentPlaylist = newList;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    syncServicePlaylist(currentPlaylist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (playingThisPlaylist) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner is hidden even when the manager produced no list.
                hideRefreshSpinner();
            } else if ("com.galrotia.lagupramukalengkap.Audio219541.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.galrotia.lagupramukalengkap.Audio219541.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra names a PlaylistStatus; only ERROR_EXPANDING has a visible
                // effect, hiding the spinner.
                String status = intent.getStringExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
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
     * doInBackground runs off the UI thread and reads the activity's fields directly;
     * onPostExecute runs on the UI thread and redraws the list when anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio219541 activity;

        /**
         * Brings the cache states of the playlist's tracks in line with the cached files and the player.
         *
         * @param parm Unused.
         * @return {@code Boolean.TRUE} if any cache state changed.
         */
        @Override
        protected final Object doInBackground(Object[] parm) {
            int j;
            int count;
            AudioItem track;
            boolean removeFromSaved;
            String uri;
            AudioService svc;
            boolean doUpdate = false;

            // Needs both a playlist and a bound cache; otherwise it returns FALSE and nothing is
            // redrawn.
            if (activity.currentPlaylist != null && activity.audioCache != null) {
                boolean allowStreaming = NetworkPolicy.isStreamingAllowed();
                boolean allowDownload = NetworkPolicy.isDownloadingAllowed();

                if (activity.audioService != null) {
                    boolean serviceUsesPlaylist = activity.currentPlaylist.isSameAs(activity.audioService.getPlaylist());
                    // When the service holds another list, every track is compared with an empty
                    // item, so none counts as current.
                    AudioItem audioItem = serviceUsesPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    svc = activity.audioService;

                    count = activity.currentPlaylist.size();
                    for (j = 0; j < count; ++j) {
                        // Cancellation is checked once per track, so a cancelled run stops at the
                        // next row.
                        if (isCancelled()) {
                            break;
                        }
                        track = activity.currentPlaylist.getItem(j);
                        if (track == null) {
                            continue;
                        }
                        uri = track.uri;
                        boolean isCurrentTrack = track.matches(audioItem);
                        if (activity.audioCache.isAvailable(uri)) {
                            CacheItem cacheItem = activity.audioCache.getItem(uri);

                            // A cached track keeps its flag only when streaming is allowed and its
                            // named file exists. Example: a flagged track whose file was deleted
                            // is unflagged and counts as a change.
                            if (cacheItem.cached) {
                                removeFromSaved = !(allowStreaming && activity.audioCache != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        new File(activity.audioCache.getFilePath(cacheItem.fileName)).
                                                exists());
                                if (removeFromSaved) {
                                    activity.audioCache.setCachedFlag(uri, false);
                                    doUpdate = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean removeFile = !(allowStreaming && activity.audioCache != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        new File(activity.audioCache.getFilePath(cacheItem.fileName)).
                                                exists());
                                if (removeFile) {
                                    activity.audioCache.setStatus(uri, CacheItem.CacheState.NONE);
                                } else {
                                    activity.audioCache.setCachedFlag(uri, true);
                                }
                                doUpdate = true;
                            }
                            // The state read here predates the updates just made, so the checks
                            // below act on the previous state.
                            CacheItem.CacheState state = cacheItem.state;

                            // Queued tracks start downloading when downloading is allowed, but
                            // only if they are remote and not live streams.
                            if (allowDownload && state == CacheItem.CacheState.QUEUED) {
                                if (track.isRemote()) {
                                    if (!track.type.isLiveStream()) {
                                        activity.audioCache.download(track.uri);
                                    }
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING) &&
                                    (!serviceUsesPlaylist || !isCurrentTrack)) {
                                activity.audioCache.setStatus(uri,
                                        CacheItem.CacheState.STOPPED);
                                doUpdate = true;
                            }
                        }
                        // The service's current track is marked STREAMING, PLAYING or PAUSED from
                        // the live service state; a stopped service leaves its mark unchanged.
                        if (serviceUsesPlaylist && isCurrentTrack) {
                            if (svc.isPlaying()) {
                                if (svc.isStreaming()) {
                                    activity.audioCache.setStatus(uri,
                                            CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCache.setStatus(uri,
                                            CacheItem.CacheState.PLAYING);
                                }
                                doUpdate = true;
                            } else if (svc.isPaused()) {
                                activity.audioCache.setStatus(uri,
                                        CacheItem.CacheState.PAUSED);
                                doUpdate = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run; playback marks are left
                    // untouched.
                    count = activity.currentPlaylist.size();
                    for (j = 0; j < count; ++j) {
                        if (isCancelled()) {
                            break;
                        }
                        track = activity.currentPlaylist.getItem(j);
                        if (track == null) {
                            continue;
                        }
                        uri = track.uri;
                        CacheItem cacheItem;
                        if (activity.audioCache.isAvailable(uri)) {
                            cacheItem = activity.audioCache.getItem(uri);

                            if (cacheItem.cached) {
                                removeFromSaved = !(allowStreaming && activity.audioCache != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        new File(activity.audioCache.getFilePath(cacheItem.fileName)).
                                                exists());
                                if (removeFromSaved) {
                                    activity.audioCache.setCachedFlag(uri, false);
                                    doUpdate = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean removePermanentDownload = !(allowStreaming && activity.audioCache != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        new File(activity.audioCache.getFilePath(cacheItem.fileName)).
                                                exists());
                                if (removePermanentDownload) {
                                    activity.audioCache.setStatus(uri, CacheItem.CacheState.NONE);
                                } else {
                                    activity.audioCache.setCachedFlag(uri, true);
                                }
                                doUpdate = true;
                            }
                        }
                    }
                }
            } else if (activity.currentPlaylist != null) {
                AudioCacheService cache = activity.audioCache;
            }
            // The result is boxed because the task's generic types are raw, and onPostExecute
            // unboxes it.
            return new Boolean(doUpdate);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Rows are redrawn only when a change was reported, the task was not cancelled and the
            // recycler exists.
            boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recycler != null) {
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
