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
 * The activity is its own click listener for the player buttons, and it also receives row clicks
 * and context-menu requests from PlaylistAdapter, which passes the row position as the track
 * index.
 */
public class Audio219559 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Dialog ids passed to showDialog: the track info dialog, and the progress dialog whose
     * onPrepareDialog starts the metadata lookup. onCreateDialog and onPrepareDialog both switch
     * on these values.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Context menu group ids. onCreateContextMenu uses them as the group and the track index as
     * the item id, and onContextItemSelected switches on the group. onCreateContextMenu here adds
     * only track info, ringtone, notification, alarm and share; the other groups are still handled
     * if a menu item carries them.
     */
    private static final int CONTEXT_MENU_SET_RINGTONE = 1;
    private static final int CONTEXT_MENU_SET_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_SET_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_PLAY = 11;
    private static final int CONTEXT_MENU_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_STOP_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_START_PLAYBACK = 14;
    private static final int CONTEXT_MENU_START_PLAYBACK_LATER = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_RESTART = 18;
    private static final int CONTEXT_MENU_DELETE_DOWNLOAD = 19;

    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission;
     * onActivityResult matches it to resume the ringtone flow with the stored pending values.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    private static boolean debug = true;
    /**
     * Shared by all instances of this screen and consulted by isParentReachable.
     */
    private static AndromoActivity.ParentActivityChecker parentChecker = new AndromoActivity.ParentActivityChecker();

    private int toolbarColor;
    /**
     * -1 means not resolved yet; onCreate then takes the app accent color, and both share actions
     * pass the value to AppColors.getName when they need fallback text.
     */
    int appColor = -1;
    // Pending permission requests.
    private int pendingPermissionType = -1;
    /**
     * pendingPermissionType holds 1, 2 or 3 for ringtone, notification or alarm, and doubles as
     * the permission request code; pendingTrackIndex is the playlist index the sound comes from.
     * Both are -1 when no request is in flight and are set back to -1 once a request is answered
     * or dismissed.
     */
    private int pendingTrackIndex = -1;
    // Broadcast message receivers.
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    // Broadcaster used to send & receive messages from the service.
    private LocalBroadcastManager broadcastManager;
    // Playlist state.
    private Playlist playlist;
    /**
     * True when the track resources need the playlist manager to expand them. It decides whether
     * onStop saves the playlist and whether onRestart reloads or re-expands it, and it survives
     * recreation through the saved state.
     */
    private boolean playlistExpandable;
    /**
     * autoPlayFirst starts track 0 once on a fresh launch that did not come from a notification;
     * autoPlayTrack, read from the AutoPlayTrack intent extra, names a track to start instead and
     * is -1 when unset. Both are consumed by onServiceConnected or refreshList, whichever finds
     * playlist and service first.
     */
    private boolean autoPlayFirst;
    private int autoPlayTrack = -1;
    // Playback type.
    private PlayerType playerType = PlayerType.STREAM;
    // Cache management.
    private AudioCacheService cacheService;
    /**
     * cacheBound and cacheService are set in cacheConnection and cleared on disconnect or in
     * onStop; most cache calls check cacheService for null and fall back to sending intents to
     * AudioCacheService.
     */
    private boolean cacheBound;
    /**
     * At most one sync task is kept; syncCache cancels the previous one before starting another,
     * and onStop cancels the running one.
     */
    private CacheSyncTask cacheSyncTask;
    private ProgressTracker progressTracker;
    // List of items on the playlist.
    protected RecyclerView recycler;
    /**
     * Created in onCreate; savePlaylistState reads the first fully visible row from it and
     * refreshList scrolls back to that row.
     */
    protected LinearLayoutManager layoutManager;
    // Refresh action state.
    private boolean refreshPending;
    /**
     * refreshPending records that the refresh spinner should show although the menu item did not
     * exist yet; needRefresh decides whether the refresh item stays in the options menu at all.
     * Both are saved and restored across recreation.
     */
    private boolean needRefresh;
    // Support for displaying track info.
    boolean showingTrackInfo;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. Several places
     * compare it with the no_track string to decide whether a new title may replace it, and it is
     * saved across recreation.
     */
    private String statusText;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again when needRefresh is
     * false.
     */
    private MenuItem refreshItem;
    /**
     * One toast instance is created lazily and reused; each showToast call only changes its text
     * and shows it again.
     */
    private Toast toast = null;
    /**
     * primaryColor tints the main controls and time texts; secondaryColor tints the shuffle and
     * repeat indicators in their off state. applyColors replaces both once colors are known.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;
    // Player controls for this activity.
    private ImageButton playButton;
    /**
     * The control views are looked up lazily and cached; onStop clears titleView and seekBar so
     * they are found again after the next start.
     */
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private SeekBar seekBar;
    // Track info.
    String trackTitle;
    /**
     * These track info strings, together with trackTitle above, are filled by fillTrackInfo, drawn
     * by onPrepareDialog, and saved and restored with the instance state so the dialog can be
     * rebuilt after recreation.
     */
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    // Audio service state.
    private AudioService audioService;
    /**
     * playbackConnection and cacheConnection are created in the constructor so they can capture
     * this activity and write its fields.
     */
    private ServiceConnection playbackConnection;
    private ServiceConnection cacheConnection;
    private boolean serviceBound = false;
    /**
     * bindRequested stops onStart from calling bindService a second time while a bind is still
     * waiting for onServiceConnected; onStop clears it together with serviceBound, but only when
     * the service was bound.
     */
    private boolean bindRequested = false;
    /**
     * The item whose track info is being fetched. It is saved in the instance state, and a
     * restored non-null value makes onCreate treat track info as pending, which for an expandable
     * playlist passes a maximum age of 0 to loadPlaylist.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task; the progress dialog's cancel listener and onDestroy cancel it,
     * and showTrackInfo clears it when a result arrives.
     */
    TrackInfoTask infoTask;
    /**
     * A stream URL that lookups compare against through isNewUrl; when an item's uri equals it,
     * onPrepareDialog skips the network fetch. Volatile, so a write from any thread is visible to
     * the others; it is saved and restored with the instance state.
     */
    volatile String lastBadUrl;
    // Setting defaults.
    private boolean ringtoneEnabled = true;
    /**
     * These flags, all true in this code, decide which context menu entries appear and whether
     * their handlers act when selected.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Drives the blinking current-time text while playback is paused; startBlink and stopBlink
     * wrap it and tolerate a null controller.
     */
    private BlinkController blinkController;
    private boolean blinkVisible = false;
    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that
     * constructs the activity. Dialog changes that must wait until the current dialog callback has
     * returned are posted here.
     */
    private final Handler handler = new Handler();
    /**
     * Refreshes the seek bar and current time once a second while the service reports playing;
     * started from updatePlayerControls.
     */
    private Runnable progressRunnable;
    /**
     * Scroll offset of the track info dialog; read from its scroll view in onSaveInstanceState and
     * applied again after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    private View trackInfoView;
    private int rotation = -1;

    private boolean retaining;

    /**
     * The constructor only wires callbacks and sets initial state; views and services do not exist
     * yet, so every callback checks its targets for null before using them.
     */
    public Audio219559() {
        playbackConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder iBinder) {
                // The binder carries a reference to the service; the code below still checks
                // audioService for null after this line.
                audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
                serviceBound = true;

                // Controls are refreshed first so the seek bar, buttons and title reflect the
                // newly known service before the playlist handoff below.
                updatePlayerControls();

                // Resume the blinking time if the service is already paused on this playlist, as
                // when the screen returns to a paused track.
                if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                    startBlink();
                }

                if (playlist != null && audioService != null) {
                    final Playlist servicePlaylist = audioService.getPlaylist();

                    // An empty service gets this activity's playlist, with start position 0 and
                    // autoplay off so nothing starts by itself.
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                    } else if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        final PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }

                    // A track requested through the "AutoPlayTrack" intent extra wins over
                    // autoPlayFirst. Both flags are cleared so that a later reconnection does not
                    // start playback again.
                    // Either one starts only when the service is stopped, or paused on a
                    // different playlist, so it never cuts into playback in progress.
                    final boolean sameAs = playlist.isSameAs(audioService.getPlaylist());
                    // Example: the service is paused on another playlist, so canStart is true;
                    // paused on this one, canStart is false and the paused track stays where it
                    // is.
                    final boolean canStart = audioService.isStopped() || (audioService.isPaused() && !sameAs);
                    if (autoPlayTrack >= 0) {
                        if (canStart) {
                            playTrack(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        autoPlayFirst = false;
                    } else if (autoPlayFirst) {
                        if (canStart) {
                            playTrack(0);
                        }
                        autoPlayFirst = false;
                    }
                }

                // The shuffle and repeat icons are drawn last, after the playlist handoff above.
                updateModeIndicators();
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                // Only the flag is cleared; audioService keeps its last reference until onDestroy
                // sets it to null.
                serviceBound = false;
            }
        };

        // Cache fields start empty and are filled only through cacheConnection once the cache
        // service connects.
        cacheBound = false;
        cacheSyncTask = null;

        progressTracker = null;

        cacheService = null;

        cacheConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                // Once connected, the cache service is pointed at its data files and then
                // syncCache brings the list's cache states up to date.
                cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
                cacheBound = true;
                cacheService.switchFile("audio_cache.dat");
                cacheService.requestLoad("Audio219559_cache.dat");
                syncCache();
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                // A lost connection also drops progressTracker; cacheService keeps its last
                // reference.
                cacheBound = false;
                progressTracker = null;
            }
        };
        // Each run flips the current-time view between visible and invisible. Starting with
        // blinkVisible false, the first run hides the text and the next shows it again; the timing
        // between runs comes from BlinkController.
        blinkController = new BlinkController(new Runnable() {
            @Override
            public final void run() {
                if (currentTimeView != null) {
                    int visibility;

                    if (blinkVisible) {
                        visibility = View.VISIBLE;
                    } else {
                        visibility = View.INVISIBLE;
                    }

                    currentTimeView.setVisibility(visibility);
                    blinkVisible = !blinkVisible;
                }
            }
        });

        // Reads the service position, moves the seek bar and time text, and reposts itself after
        // 1000 ms only while the service is playing, so the loop ends by itself on pause or stop.
        // A position of -1 is shown as 0:00.
        progressRunnable = new Runnable() {
            @Override
            public final void run() {
                if (audioService == null) {
                    return;
                }

                if (seekBar != null) {
                    final int position = audioService.getPosition();
                    String text;

                    if (position != -1) {
                        seekBar.setProgress(position);
                        text = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(position);
                        text = "0:00";
                    }

                    setCurrentTime(text);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        };
    }

    /**
     * This builds "Title (Album, Artist, Year)" and leaves out empty parts and the separators
     * around them. For example, title "Song", no album, artist "A" and year "1999" give "Song
     * (A, 1999)".
     */
    private String describeItem(final AudioItem audioItem) {
        String string = "";
        if (audioItem != null) {
            final String title;
            // A missing or empty title takes the else branch below, which uses the uri alone.
            if ((title = audioItem.title) != null && title.length() > 0) {
                final String album = audioItem.album;
                final String artist = audioItem.artist;
                final String year = audioItem.year;
                int hasAlbum;
                if (album != null && album.length() > 0) {
                    hasAlbum = 1;
                } else {
                    hasAlbum = 0;
                }
                int hasArtist;
                if (artist != null && artist.length() > 0) {
                    hasArtist = 1;
                } else {
                    hasArtist = 0;
                }
                int hasYear;
                if (year != null && year.length() > 0) {
                    hasYear = 1;
                } else {
                    hasYear = 0;
                }
                int hasDetails;
                // hasDetails is 0 only when album, artist and year are all empty.
                if (hasAlbum == 0 && hasArtist == 0 && hasYear == 0) {
                    hasDetails = 0;
                } else {
                    hasDetails = 1;
                }
                // With no album, artist or year the title stands alone, without parentheses.
                string = audioItem.title;
                if (hasDetails != 0) {
                    String s = string + " (";
                    // Artist and year follow the album with a comma before each; for example album
                    // B, artist A and year 1999 give "Song (B, A, 1999)".
                    if (hasAlbum != 0) {
                        final StringBuilder sb = new StringBuilder();
                        sb.append(s);
                        sb.append(album);
                        s = sb.toString();
                        if (hasArtist != 0) {
                            final StringBuilder sb2 = new StringBuilder();
                            sb2.append(s);
                            sb2.append(", ");
                            sb2.append(artist);
                            s = sb2.toString();
                        }
                        if (hasYear != 0) {
                            final StringBuilder sb3 = new StringBuilder();
                            sb3.append(s);
                            sb3.append(", ");
                            sb3.append(year);
                            s = sb3.toString();
                        }
                    } else if (hasArtist != 0) {
                        final StringBuilder sb4 = new StringBuilder();
                        sb4.append(s);
                        sb4.append(artist);
                        String string2 = sb4.toString();
                        if (hasYear != 0) {
                            final StringBuilder sb5 = new StringBuilder();
                            sb5.append(string2);
                            sb5.append(", ");
                            sb5.append(year);
                            string2 = sb5.toString();
                        }
                        s = string2;
                    } else if (hasYear != 0) {
                        final StringBuilder sb6 = new StringBuilder();
                        sb6.append(s);
                        sb6.append(year);
                        s = sb6.toString();
                    }
                    final StringBuilder sb7 = new StringBuilder();
                    sb7.append(s);
                    sb7.append(")");
                    string = sb7.toString();
                }
                // For a remote item the uri is added after one space, as in "Song (A, 1999) <uri>".
                if (audioItem.isRemote()) {
                    if (string.length() > 0) {
                        final StringBuilder sb8 = new StringBuilder();
                        sb8.append(string);
                        sb8.append(" ");
                        string = sb8.toString();
                    }
                    final StringBuilder sb9 = new StringBuilder();
                    sb9.append(string);
                    sb9.append(audioItem.uri);
                    string = sb9.toString();
                }
            } else {
                // Without a title the text is the uri, or empty when the uri is null or empty;
                // album, artist, year and the remote check are not used here.
                String uri = "";
                final String itemUri = audioItem.uri;
                if (itemUri != null && itemUri.length() > 0) {
                    uri = audioItem.uri;
                }
                string = uri;
            }
        }

        // The assembled text is passed into the listening_to format string, so callers receive it
        // already wrapped.
        return this.getString(R.string.listening_to, string);
    }

    // Returns whether the user has granted access to the device settings.
    private boolean canWriteSettings() {
        // Before Android M there is no runtime check for this access, so the method reports true
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    // Returns whether this device has a telephony stack.
    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only a reported PHONE_TYPE_NONE
        // returns false.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    // Returns whether the URL differs from the last one that failed.
    private boolean isNewUrl(final String url) {
        // A null url returns false, so an item without a uri takes the same path as the last
        // failed URL.
        return url != null && !url.equals(lastBadUrl);
    }

    // Returns whether the service is using this activity's playlist.
    private boolean isPlaylistPlaying() {
        // Many UI updates call this to ignore service state that belongs to another playlist.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    // Request permission from the user to write files.
    private void requestRingtonePermission(final int pendingPermissionType, final int pendingTrackIndex) {
        // The pending values are stored first because the rationale dialog and the permission
        // result arrive later and read them from the fields.
        this.pendingPermissionType = pendingPermissionType;
        this.pendingTrackIndex = pendingTrackIndex;

        // Three paths: permission missing with a rationale shows a confirm dialog, missing without
        // a rationale asks the system at once, and already granted applies the sound right away.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(final DialogInterface dialogInterface, final int which) {
                                switch (which) {
                                    // -1 is DialogInterface.BUTTON_POSITIVE; the negative button
                                    // reaches the default branch and drops the pending request.
                                    case -1:
                                        // The request code is the pending type, 1 to 3, which
                                        // onRequestPermissionsResult switches on.
                                        ActivityCompat.requestPermissions(Audio219559.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio219559.this.pendingPermissionType);
                                        break;
                                    default:
                                        Audio219559.this.pendingPermissionType = -1;
                                        Audio219559.this.pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(final DialogInterface dialogInterface) {
                                Audio219559.this.pendingPermissionType = -1;
                                Audio219559.this.pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
            }
        } else {
            // The menu codes 1, 2 and 3 map to the ringtone types 1, 2 and 4 that
            // getRingtoneTypeName accepts; for example an alarm request (3) calls setRingtone with
            // 4.
            switch (pendingPermissionType) {
                case 1:
                    setRingtone(pendingTrackIndex, 1);
                    break;
                case 2:
                    setRingtone(pendingTrackIndex, 2);
                    break;
                case 3:
                    setRingtone(pendingTrackIndex, 4);
                    break;
            }
            this.pendingPermissionType = -1;
            this.pendingTrackIndex = -1;
        }
    }

    // Request permission from the user to change settings.
    private void requestWriteSettingsPermission(final int pendingPermissionType, final int pendingTrackIndex) {
        this.pendingPermissionType = pendingPermissionType;
        this.pendingTrackIndex = pendingTrackIndex;

        // No check is made here; callers reach this only after canWriteSettings returned false.
        // The OK button opens the system screen for this package, and onActivityResult continues
        // from the stored pending values.
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        switch (which) {
                            case -1:
                                final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.galrotia.lagupramukalengkap"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            default:
                                Audio219559.this.pendingPermissionType = -1;
                                Audio219559.this.pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio219559.this.pendingPermissionType = -1;
                        Audio219559.this.pendingTrackIndex = -1;
                    }
                });
    }

    private void applyColors(int color) {
        // -1 means take the text color of the toolbar theme; when that theme attribute is missing,
        // primaryColor keeps its previous value.
        if (color == -1) {
            final int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.obtainStyle(this, themeResId));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }
        // secondaryColor defaults to primaryColor and is replaced by the theme's secondary text
        // color, derived from primaryColor, when the theme attribute exists.
        secondaryColor = primaryColor;
        final int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainStyle(this, themeResId), primaryColor);
        }
        final ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(primaryColor);
        }
        final TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(primaryColor);
        }
        final ImageView prevImage = (ImageView) findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextImage = (ImageView) findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start in the secondary tint; updateShuffleIndicator and
        // updateRepeatIndicator switch them to primaryColor when a mode is on.
        final ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(primaryColor);
        }
    }


    // Handles responses from permission requests.
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 come from requestRingtonePermission; a denial or an empty result
        // array does nothing visible. Example: code 3 granted calls setRingtone with type 4, the
        // alarm sound.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, 1);
                }

                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, 2);
                }

                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, 4);
                }

                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // Clear pending permission result.
        pendingPermissionType = -1;
        // The pending fields are cleared for every request code, including those passed on to
        // super.
        pendingTrackIndex = -1;
    }

    private void loadPlaylist(final long maxAgeMillis) {
        // The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; the second
        // makes PlaylistManagerReceiver call expandPlaylist. maxAgeMillis is passed through to the
        // manager, and callers use 86400000 ms, which is one day, or 0.
        final Intent serviceIntent = new Intent("com.galrotia.lagupramukalengkap.Audio219559.PlaylistManager.action.LOAD", null, this, Audio219559_PlaylistManager.class);
        serviceIntent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILENAME", "Audio219559_playlist.json");
        serviceIntent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(serviceIntent);
    }

    // Copies stream metadata into the track info fields.
    private void fillTrackInfo(final AudioItem item, final TrackResult result) {
        String status;
        // TrackResult.empty() is compared by reference, so only that exact object, or null, counts
        // as no stream data.
        if (result != null && result != TrackResult.empty()) {
            final String newline = System.getProperty("line.separator");
            // With a song title the dialog title becomes the item title, a blank line, then the
            // song title; an empty song title leaves the item title alone.
            trackTitle = result.getSongTitle().length() > 0 ? item.title + newline + newline + result.getSongTitle() : item.title;
            // The status block lists online state, current and unique listeners, peak, maximum and
            // bitrate, one per line.
            status = new StringBuilder()
                    .append(getString(result.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))).append(newline)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(result.peakListeners))).append(newline)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(result.maxListeners))).append(newline)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(result.bitrate))).toString();
        } else {
            trackTitle = item.title;
            status = "";
        }
        trackShoutcast = status;
        // Artist, album and year are blanked so onPrepareDialog hides those rows for stream
        // lookups.
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    /**
     * Ends the track info lookup.
     */
    static void endTrackInfoLookup(final Audio219559 activity) {
        activity.infoTask = null;
        activity.pendingItem = null;
    }

    /**
     * Turns the track info texts that are not set into empty ones.
     */
    static void updateTrackInfo(final Audio219559 activity) {
        activity.trackTitle = activity.trackTitle != null ? activity.trackTitle : "";
        activity.trackArtist = activity.trackArtist != null ? activity.trackArtist : "";
        activity.trackAlbum = activity.trackAlbum != null ? activity.trackAlbum : "";
        activity.trackYear = activity.trackYear != null ? activity.trackYear : "";
        activity.trackShoutcast = activity.trackShoutcast != null ? activity.trackShoutcast : "";
        activity.trackDescription = activity.trackDescription != null ? activity.trackDescription : "";
    }

    /**
     * Opens the track info dialog at its top.
     */
    static void resetTrackInfoScroll(final Audio219559 activity) {
        activity.trackInfoScrollY = 0;
    }

    void showTrackInfo(final AudioItem item, final TrackResult result) {
        // The lookup fields are cleared right away so a new lookup can start. The dialog changes
        // are posted because this method is also called from inside onPrepareDialog of the
        // progress dialog, which is then removed after its prepare step has returned.
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(item, result);
                    // Every new result opens the dialog scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewUrl(item.uri);
                }
            });
        }
    }

    private static String getEventName() {
        // Returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        // Both buttons share onClickListener, which tells them apart by the which argument;
        // dismissing with back or an outside touch goes to onCancelListener instead.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    private void updatePlayPauseButtons(final boolean playing) {
        // The pause button shows only when playing is true and the service plays this playlist;
        // otherwise the play button shows. With both views present exactly one of the two is
        // visible.
        final boolean showPause = playing && isPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    private boolean cacheFileExists(final String s) {
        // Resolves the cache file name through the cache service and checks it on disk; an unbound
        // service or an empty name gives false.
        return cacheService != null && s != null && s.length() > 0 && new File(cacheService.getFilePath(s)).exists();
    }

    private void expandPlaylist() {
        // An empty playlist carrying only id, modes and owner is built, then the intent passes the
        // four resource arrays and the file name and asks for a save after expanding.
        // PlaylistManagerReceiver takes the result from the manager on PLAYLIST_EXPANDED.
        final Intent serviceIntent = new Intent("com.galrotia.lagupramukalengkap.Audio219559.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio219559_PlaylistManager.class);
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio219559/playlist_698021_495624_219559";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = this.getShuffleModeSetting();
        expander.repeatMode = this.getRepeatModeSetting();
        expander.ownerClassName = this.getClass().getName();
        // The shell is stashed in the manager before startService, so it is in place when the
        // service handles the request.
        Audio219559_PlaylistManager.setCurrentPlaylist(expander.build());
        serviceIntent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILES_RES_ID", R.array.Audio219559_track_files);
        serviceIntent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio219559_track_titles);
        serviceIntent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio219559_track_descriptions);
        serviceIntent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio219559_track_types);
        serviceIntent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILENAME", "Audio219559_playlist.json");
        serviceIntent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(serviceIntent);
        // Shows the refresh spinner, or marks it pending if the menu is not built yet.
        this.updateRefreshVisibility();
    }

    private void refreshList() {
        if (this.recycler == null) {
            return;
        }
        // The adapter is created once and later only handed the new playlist, so the existing list
        // and its views are reused.
        if (this.recycler.getAdapter() == null) {
            this.recycler.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio219559));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) this.recycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        // getPreferences(0) is the activity-private file where savePlaylistState stores listIndex;
        // the default is the first row.
        final SharedPreferences preferences = this.getPreferences(0);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        // Autoplay needs both a playlist and a bound service; without them the flags stay set for
        // onServiceConnected. A track starts only when the service is stopped or paused on another
        // playlist.
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                final boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                if (!this.autoPlayFirst) {
                    return;
                }
                final boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    this.playTrack(0);
                }
            }
            // autoPlayFirst is cleared after either branch, so a requested track also cancels
            // starting track 0.
            this.autoPlayFirst = false;
        }
    }

    private SharedPreferences prefs() {
        // A named preferences file, unlike the activity-private getPreferences file; it holds
        // REPEAT_MODE and PLAYLIST_MODE.
        return this.getSharedPreferences("com.galrotia.lagupramukalengkap.AudioActivity", 0);
    }

    private Playlist.RepeatMode getRepeatModeSetting() {
        final SharedPreferences prefs = prefs();
        Playlist.RepeatMode repeatMode;
        if (prefs != null) {
            // Enum.valueOf throws IllegalArgumentException for a stored name that is not a
            // RepeatMode constant; with no stored value the default is OFF.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
        }
        // The fallbacks to the playlist and then the service apply only when no preferences object
        // is available.
        if (repeatMode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleModeSetting() {
        final SharedPreferences prefs = prefs();
        Playlist.ShuffleMode shuffleMode;
        if (prefs != null) {
            // Same scheme as the repeat setting: the default is SEQUENTIAL, and a stored name that
            // is not a ShuffleMode constant throws IllegalArgumentException.
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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
        return shuffleMode;
    }

    // Update the shuffle status icon.
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            // SEQUENTIAL draws the shuffle icon in the dim secondary tint; SHUFFLE keeps the
            // current icon and tints it primary; any other mode falls back to the dim look.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    // Update the repeat state icon.
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            // OFF is the plain icon dimmed, ONE_TRACK the repeat-one icon in primary, ALL_TRACKS
            // the plain icon in primary; the setColorFilter after the switch sets the final tint
            // for these three.
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateModeIndicators() {
        // Both icons follow the stored settings rather than the playlist fields.
        updateShuffleIndicator(getShuffleModeSetting());
        updateRepeatIndicator(getRepeatModeSetting());
    }

    private void savePlaylistState() {
        if (layoutManager != null) {
            int firstCompletelyVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, as with an empty list, and is stored as 0.
            if (firstCompletelyVisibleItemPosition == -1) {
                firstCompletelyVisibleItemPosition = 0;
            }
            final SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstCompletelyVisibleItemPosition);
                    if (playlist != null) {
                        // Playback state and current index are written only when a playlist
                        // exists; commit writes synchronously before this returns.
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    // Set the shuffle mode and update.
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String s) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // Switching to SHUFFLE reorders the local playlist right away; switching back only
            // changes the mode field.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        final Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service playlist is shuffled too unless it matches the local one, so a shared
            // playlist is not shuffled twice; with no local playlist it is shuffled.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !servicePlaylist.matches(this.playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        this.updateShuffleIndicator(shuffleMode);
        // The mode is stored under PLAYLIST_MODE, where getShuffleModeSetting reads it back.
        final SharedPreferences prefs = this.prefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        // Menu callers pass null and get no toast; the indicator button passes a message.
        if (s != null && s.length() > 0) {
            this.showToast(s);
        }
    }

    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String s) {
        // The service is told first, then the local playlist, icon and stored setting; unlike
        // shuffle there is no reordering.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        final SharedPreferences prefs = prefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (s != null && s.length() > 0) {
            showToast(s);
        }
    }

    private void showToast(final String text) {
        // Null or empty text shows nothing.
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

    private void setRingtone(final int n, final int i) {
        // n is the track index and i the ringtone type 1, 2 or 4. External storage must be
        // mounted; each refusal shows a toast, several of them naming the type through
        // getRingtoneTypeName.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            AudioItem audioItem = null;
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(n)) {
                    audioItem = this.playlist.getItem(n);
                }
                if (audioItem != null) {
                    // A live stream cannot be turned into a sound for any of the three types.
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(i)), Toast.LENGTH_LONG).show();
                    } else if (this.hasTelephony() || i != 1) {
                        final Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("com.galrotia.lagupramukalengkap.SetRingtoneService.AUDIO_ITEM", audioItem);
                        serviceIntent.putExtra("com.galrotia.lagupramukalengkap.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        serviceIntent.putExtra("com.galrotia.lagupramukalengkap.SetRingtoneService.RINGTONE_TYPE", i);
                        this.startService(serviceIntent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(i)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(final String s) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(s);
        }
    }

    private void playTrack(final int index) {
        if (playlist != null) {
            // The local cursor moves first, even when the code below does not start playback.
            playlist.setCurrentIndex(index);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        // Playback starts only if the adapter has a row at index and the service is bound;
        // recycler is set in onCreate, so this must not run earlier.
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
            // The service gets this playlist with start position 0 and autoplay off, and the play
            // intent then names the track.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.galrotia.lagupramukalengkap.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing titleView makes updatePlayerControls treat the title as unknown and take
            // the service's now-playing text.
            titleView = null;
            // When not bound yet, the same intent is also used to bind, and onServiceConnected
            // refreshes the controls later.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlayerControls();
        }
    }

    private void setCurrentTime(final String s) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(s);
        }
    }

    // Get the name of the operation being performed.
    private String getRingtoneTypeName(final int type) {
        // Accepts only 4, 2 and 1; any other type throws, so callers must map menu codes 1 to 3
        // first.
        switch (type) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
            case 4: {
                return this.getString(R.string.alarm_sound);
            }
            case 2: {
                return this.getString(R.string.notification_sound);
            }
            case 1: {
                return this.getString(R.string.ringtone);
            }
        }
    }

    private void setTrackTitle(final String s) {
        // statusText is updated even when no title view exists, so later comparisons with no_track
        // see the latest text.
        statusText = s;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(s);
        }
    }

    private void updateRefreshVisibility() {
        boolean pending;
        // Expanding the action view shows the refresh progress; without a menu item the request is
        // kept in refreshPending and applied by onCreateOptionsMenu.
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        } else {
            pending = true;
        }
        refreshPending = pending;
    }

    private void hideRefresh() {
        // Collapses the refresh action view and drops any pending request.
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshPending = false;
    }

    private void resetSeekBar() {
        // Used when playback stops: the bar goes back to 0 and the time to 0:00.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void updatePlayerControls() {
        // The seek bar is looked up fresh on every call, since onStop clears the field.
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            // Active path: service bound and on this playlist. Otherwise the controls are
            // disabled, reset to 0:00, the title becomes no_track and blinking stops.
            if (audioService != null && isPlaylistPlaying()) {
                this.seekBar.setEnabled(true);
                // Without a loaded track the bar stays enabled at 0 and the time texts are left as
                // they were.
                if (audioService.hasTrack()) {
                    // The bar's maximum is the duration, so its progress and seekTo share the
                    // service's position units.
                    this.seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when unknown or showing no_track, so texts set by
                    // broadcasts are not overwritten.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    final int position = audioService.getPosition();
                    String text;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        text = TimeFormatter.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        text = "0:00";
                    }
                    setCurrentTime(text);
                    final int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    // Starts the once-a-second progress loop while playing.
                    if (audioService.isPlaying()) {
                        this.seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // A new listener is set on each call. Only user drags seek, and only while the
                // service plays this playlist; the time text follows the drag either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar bar, final int progress, final boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(final SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(final SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlink();
            // The list is redrawn so rows stop showing a playing state.
            final RecyclerView.Adapter adapter = recycler.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Starts a CacheSyncTask that brings the cache states of the list up to date.
     */
    private void syncCache() {
        if (cacheSyncTask != null) {
            // cancel(true) may interrupt the running background work. The replacement gets its
            // activity before execute, since doInBackground reads the playlist and both services
            // through it.
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    private void startBlink() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    private void stopBlink() {
        // Stopping needs the time view so it can be left visible; when the view is missing, the
        // controller is not stopped.
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Hands the given playlist to the playback service, keeping its current track.
    private void syncServicePlaylist(final Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            // When the service has no playlist, newPlaylist is handed over as it is, without
            // copying playback state.
            if (servicePlaylist != null) {
                Playlist.prepare();
                // If the service still holds a playlist matching the current local one, only the
                // playback state is copied below.
                if (!servicePlaylist.matches((Object) this.playlist)) {
                    // Otherwise the new list must describe the same playlist as the service's, or
                    // the method returns and leaves the service untouched.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is kept while it still points at the item playing;
                    // otherwise the item is searched in the new list, then by uri. Example: the
                    // playing track sat at index 3 and is at 5 in the new list, so index 5 becomes
                    // current.
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An item not found gives -1, which isValidIndex rejects, leaving the new
                    // list's own index unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            // The service then switches to the new list with start position 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    @Override
    public final void onItemClick(final int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateContextMenu(final ContextMenu contextMenu, final int n) {
        // Each entry uses its action as the group id and the track index n as the item id, so
        // onContextItemSelected learns both. An index outside the playlist leaves the menu empty.
        if (this.playlist != null && this.playlist.isValidIndex(n)) {
            final AudioItem item = this.playlist.getItem(n);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(CONTEXT_MENU_TRACK_INFO, n, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires telephony, matching the check in setRingtone.
            if (this.ringtoneEnabled && this.hasTelephony()) {
                contextMenu.add(CONTEXT_MENU_SET_RINGTONE, n, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                contextMenu.add(CONTEXT_MENU_SET_NOTIFICATION_SOUND, n, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                contextMenu.add(CONTEXT_MENU_SET_ALARM_SOUND, n, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                contextMenu.add(CONTEXT_MENU_SHARE, n, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio219559_activity_title);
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
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }
        final int id = view.getId();
        if (id == R.id.play) {
            // Play hands this playlist to the service and sends its current index, or 0 without a
            // playlist. Before the service is bound nothing happens.
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startPosition = 0;
                final Intent serviceIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                int currentIndex;
                if (this.playlist != null) {
                    currentIndex = this.playlist.getCurrentIndex();
                } else {
                    currentIndex = 0;
                }
                serviceIntent.putExtra("com.galrotia.lagupramukalengkap.extra.TRACK_INDEX", currentIndex);
                serviceIntent.putExtra("com.galrotia.lagupramukalengkap.extra.PLAYER_TYPE", 0);
                startService(serviceIntent);
                getEventName();
                this.getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
        } else {
            // Previous and next go through the service when it plays this playlist; otherwise only
            // the local cursor moves and the list is redrawn to show it.
            if (id == R.id.prev) {
                if (this.isPlaylistPlaying()) {
                    this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
                    return;
                }
                if (this.playlist != null) {
                    this.playlist.previous();
                    final RecyclerView.Adapter adapter = this.recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
            }
            if (id == R.id.next) {
                if (this.isPlaylistPlaying()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                    return;
                }
                if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = this.recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
            }
            if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the stored setting, not
                // the playlist field.
                if (this.getShuffleModeSetting() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                    return;
                }
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                return;
            } else if (id == R.id.indicator_repeat) {
                final Playlist.RepeatMode repeatModeSetting = this.getRepeatModeSetting();
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
                // step.
                switch (repeatModeSetting) {
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        return;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        return;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        return;
                    }
                    default: {
                        return;
                    }
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        // Items without an id go to super unchanged.
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        final int groupId = menuItem.getGroupId();
        // Track info stores the item and opens the progress dialog; onPrepareDialog of that dialog
        // starts the lookup.
        if (groupId == CONTEXT_MENU_TRACK_INFO) {
            if (this.playlist != null) {
                final AudioItem item = this.playlist.getItem(itemId);
                if (item != null) {
                    item.type.isLiveStream();
                    pendingItem = item;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }
        switch (groupId) {
            // Ringtone, notification and alarm check write-settings access first and move on to
            // the storage permission only with it. Each passes its menu code 1 to 3 and the track
            // index.
            case CONTEXT_MENU_SET_RINGTONE:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                return true;
            case CONTEXT_MENU_SET_NOTIFICATION_SOUND:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                return true;
            case CONTEXT_MENU_SET_ALARM_SOUND:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                return true;
            case CONTEXT_MENU_SHARE:
                if (shareEnabled) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            // describeItem wraps its text in listening_to; the app-name fallback
                            // applies when that result is empty.
                            final String description = describeItem(item);
                            final String text = description.length() == 0
                                    ? getString(R.string.listening_to, AppColors.getName(this, appColor)) : description;
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", text);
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
                return true;
            case CONTEXT_MENU_PLAY:
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    // Play after download applies to downloadable items that are not live streams;
                    // other items fall through and the event still counts as handled.
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // Separate IdGenerator request codes keep the play and load PendingIntents
                        // distinct, since PendingIntents that differ only in extras would
                        // otherwise match each other.
                        final int requestCode = IdGenerator.next();
                        final Playlist currentPlaylist = this.playlist;
                        final String title = item.title;
                        final Intent playIntent = new Intent("com.galrotia.lagupramukalengkap.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.galrotia.lagupramukalengkap.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.galrotia.lagupramukalengkap.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.galrotia.lagupramukalengkap.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.galrotia.lagupramukalengkap.extra.PLAYLIST_MANAGER_PREFIX", Audio219559_PlaylistManager.prefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.galrotia.lagupramukalengkap.extra.TITLE", title);
                        }
                        final Intent loadIntent = Audio219559_PlaylistManager.createLoadIntent(this, "Audio219559_playlist.json");
                        // The play intent carries a PendingIntent that loads the saved playlist
                        // file, together with the playlist id and the manager prefix.
                        playIntent.putExtra("com.galrotia.lagupramukalengkap.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        final PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // With a bound cache the download starts directly and carries the play
                        // intent; otherwise the same request goes to AudioCacheService as a
                        // DOWNLOAD intent with AUTOPLAY on.
                        if (cacheService != null) {
                            cacheService.startDownload(item.uri, false, true, playPendingIntent);
                        } else {
                            final Intent downloadIntent = new Intent("com.galrotia.lagupramukalengkap.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.galrotia.lagupramukalengkap.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.galrotia.lagupramukalengkap.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.galrotia.lagupramukalengkap.extra.AUTOPLAY_INTENT", playPendingIntent);
                            startService(downloadIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                return true;
            case CONTEXT_MENU_DOWNLOAD:
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // Plain download: the bound cache is called directly, or a DOWNLOAD intent
                        // with AUTOPLAY off is sent.
                        if (cacheService != null) {
                            cacheService.download(item.uri);
                            return true;
                        }
                        final Intent downloadIntent = new Intent("com.galrotia.lagupramukalengkap.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.galrotia.lagupramukalengkap.extra.FROM_URI", item.uri);
                        downloadIntent.putExtra("com.galrotia.lagupramukalengkap.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                return true;
            case CONTEXT_MENU_STOP_DOWNLOAD:
                // Cancelling a download needs the bound cache; without it nothing is done.
                if (this.playlist != null && cacheService != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        cacheService.cancelDownload(item.uri);
                        return true;
                    }
                }
                return true;
            // Both start-playback entries start the track immediately through playTrack.
            case CONTEXT_MENU_START_PLAYBACK:
            case CONTEXT_MENU_START_PLAYBACK_LATER:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            case CONTEXT_MENU_PAUSE:
                // Pause and stop act only when the chosen row is the current track of the playlist
                // the service is playing.
                if (audioService != null && this.playlist != null
                        && this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                return true;
            case CONTEXT_MENU_STOP:
                if (audioService != null && this.playlist != null
                        && this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                return true;
            case CONTEXT_MENU_RESTART:
                if (audioService != null && this.playlist != null) {
                    boolean restarted = false;
                    // Restart on the current track seeks the player to 0 and resets stored
                    // progress; on another track only the stored progress is reset, which needs
                    // the bound cache.
                    if (this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress2(this.playlist.getUri(itemId), 0);
                        }
                        restarted = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress2(this.playlist.getUri(itemId), 0);
                        restarted = true;
                    }
                    // The list is redrawn only when something was reset.
                    if (restarted) {
                        final RecyclerView.Adapter adapter = this.recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            case CONTEXT_MENU_DELETE_DOWNLOAD:
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        // Delete goes through the bound cache, or falls back to a DELETE intent
                        // for the item's uri.
                        if (cacheService != null) {
                            cacheService.delete(item.uri);
                            return true;
                        }
                        final Intent deleteIntent = new Intent("com.galrotia.lagupramukalengkap.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.galrotia.lagupramukalengkap.extra.FROM_URI", item.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(menuItem);
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // broadcastManager must be set before onStart registers receivers on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio219559_activity_title);
        // The music controls layout is inflated into the stub; setInflatedId(-1), View.NO_ID,
        // keeps the id of the inflated layout.
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Each control button that exists routes to onClick.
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
        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        recycler = (RecyclerView) findViewById(R.id.recycler);
        // Later code reads recycler directly, so the layout must contain R.id.recycler.
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);
        if (appColor == -1) {
            appColor = AppColors.getAccentColor(this);
        }
        boolean trackInfoPending;
        // Restores the state saved in onSaveInstanceState. A restored pendingItem marks track info
        // as pending even when the dialog was not showing yet.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoPending = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved status text is put back into the title view at once.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        final Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // Example: a fresh launch from the launcher gives true; a launch with fromNotification
        // set, or any recreation, gives false.
        autoPlayFirst = savedInstanceState == null && !fromNotification;
        // The branches depend on whether the playlist manager is loading or expanding. When it is
        // not, a playlist that needs expanding is loaded asynchronously and one that does not is
        // built straight from the track resources.
        if (!Audio219559_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio219559_track_types, R.array.Audio219559_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // With track info pending or showing the maximum age is 0, otherwise one day
                // (86400000 ms).
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // A playlist that needs no expanding is built synchronously from the four resource
                // arrays with the stored shuffle and repeat modes, and the list is filled at once.
                final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio219559/playlist_698021_495624_219559";
                final Playlist.PlaylistExpander loaded = builder.fromResources(this, R.array.Audio219559_track_files,
                        R.array.Audio219559_track_titles,
                        R.array.Audio219559_track_descriptions,
                        R.array.Audio219559_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getShuffleModeSetting();
                loaded.repeatMode = getRepeatModeSetting();
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                // On a fresh start the expandable flags are computed here; after recreation the
                // restored values are kept.
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio219559_track_types, R.array.Audio219559_track_files);
            }
            // While the manager is expanding, the refresh indicator is turned on. If the menu
            // does not exist yet, it is applied later.
            if (Audio219559_PlaylistManager.isExpanding(this)) {
                updateRefreshVisibility();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The display rotation is recorded once at creation.
        final Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            rotation = defaultDisplay.getRotation();
        }
        // -1 takes colors from the toolbar theme until onToolbarSwatchReady supplies its own.
        applyColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its fields.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(final DialogInterface dialogInterface, final int which) {
                                // OK and cancel both mark the dialog closed so it is not restored
                                // after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(final DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case DIALOG_GETTING_TRACK_INFO: {
                final ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the running lookup; without a running task
                // the listener does nothing.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share is shown as an action icon when enabled, or removed from the menu.
        if (shareMenuEnabled) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item stays only when needRefresh; a spinner requested before the menu
        // existed is shown now.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                updateRefreshVisibility();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {

        // Stops any running lookup; service bindings were already released in onStop.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;

        // Clearing audioService drops the reference kept after onServiceDisconnected.
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // Refresh first saves the scroll position and current track, then asks the manager
                // to expand again.
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // Repeat entries act only with a playlist; without one, the item goes to super.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                String s = "";
                // With a loaded track the text is the now-playing title in listening_to, plus the
                // uri for remote items; otherwise the playlist's current item is described; empty
                // text falls back to the app name.
                if (audioService != null && audioService.hasTrack()) {
                    final String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        s = getString(R.string.listening_to, title);
                    }
                    final AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (s.length() > 0) {
                            s = s + " ";
                        }
                        s = s + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    s = describeItem(playlist.getCurrentItem());
                }
                final String text = s.length() == 0
                        ? getString(R.string.listening_to, AppColors.getName(this, appColor)) : s;
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", text);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                // After changing shuffle the item is reported as unhandled, so super also receives
                // it.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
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
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saving here keeps the scroll position and current track for the next visit.
        this.savePlaylistState();

        this.retaining = false;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Each info group of heading, line and text is shown only when its string is
            // non-empty, so stream results, which blank artist, album and year, show just title,
            // status and description.
            if (showingTrackInfo && trackInfoView != null) {
                final TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title shows track_has_no_title instead.
                    titleText.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle
                            : getString(R.string.track_has_no_title));
                }
                final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackArtist);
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
                final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackAlbum);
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
                final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackYear);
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
                final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the scroll position once the layout is ready.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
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
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // The lookup kind depends on the item: live streams fetch stream metadata, assets read
            // an asset file descriptor, other items are read from their uri. Each stores its task
            // in infoTask so the dialog's cancel listener can stop it.
            final AudioItem item = this.pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A stream uri equal to lastBadUrl, or a null uri, skips the fetch and shows
                    // the item's own info through showTrackInfo.
                    if (isNewUrl(item.uri)) {
                        this.pendingItem = item;
                        final MetadataFetchTask task = new MetadataFetchTask(new Audio219559StreamInfoListener(this, item));
                        infoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, TrackResult.empty());
                    return;
                }
                this.pendingItem = item;
                final TrackInfoCallback listener = new Audio219559TrackInfoListener(this, item);
                if (item.isAsset()) {
                    final AssetMetadataTask task = new AssetMetadataTask(listener);
                    infoTask = task;
                    try {
                        final String uri = item.uri;
                        final String folder = (playlist != null) ? playlist.folder : null;
                        // Example: folder audio and uri a.mp3 give audio/a.mp3; a null or empty
                        // folder uses the uri alone.
                        final String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        infoTask = null;
                        this.pendingItem = null;
                        // The item's own info is shown through the handler, not inline, so the
                        // progress dialog is removed outside its own onPrepareDialog call.
                        if (handler != null) {
                            handler.post(new Audio219559BasicTrackInfoRunnable(this, item));
                        }
                        return;
                    }
                }
                // Items that are neither streams nor assets are read from their uri by
                // FileMetadataTask.
                final FileMetadataTask task = new FileMetadataTask(listener);
                infoTask = task;
                task.execute(new String[]{item.uri});
                return;
            }
            // The dialog was requested with no pending item, for example after recreation. It is
            // removed, with a failure toast, through a post because this code is still inside its
            // prepare step.
            if (handler != null) {
                handler.post(new Audio219559TrackInfoErrorRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            final SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                // Checks the shuffle and repeat submenu entries that match the stored settings; a
                // repeat mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
                final MenuItem checkedItem = subMenu.findItem(getShuffleModeSetting() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                final Playlist.RepeatMode repeatMode = getRepeatModeSetting();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                final MenuItem checkedItem = subMenu.findItem(itemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    // Listens for results from activities.
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            // Back from the system settings screen: with access granted and a request pending,
            // continue to the storage permission step; otherwise drop the request.
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    requestRingtonePermission(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onRestart() {

        super.onRestart();

        // Only expandable playlists are refreshed on return: EXPANDED expands again, SAVED reloads
        // with a one-day maximum age, and other statuses change nothing.
        if (playlistExpandable) {
            AdHelper.refresh();

            final PlaylistStatus status = Audio219559_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // pendingItem is saved only while a lookup runs; onCreate reads it back to mark track info
        // as pending.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is saved only while the dialog is showing; otherwise onCreate restores
        // the default of 0.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is written out before the activity goes into the background,
        // unless the manager is already saving or expanding it.
        if (playlistExpandable && !Audio219559_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancel cache synchronization task if running.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both bindings are released here; bindRequested is cleared with serviceBound so the next
        // onStart binds again.
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // Receivers are unregistered and set to null so onStart registers fresh ones.
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped; updatePlayerControls and setTrackTitle look them up again.
        titleView = null;
        seekBar = null;

        // hideRefresh also clears refreshPending, so a spinner requested before stopping is not
        // shown again.
        hideRefresh();
    }

    // Called when it's time to display the app.
    @Override
    protected void onStart() {
        super.onStart();

        // The player type preference is read on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the playback service.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            // The START action binds with BIND_AUTO_CREATE, which creates the service when needed;
            // the controls update in onServiceConnected.
            final Intent intent = new Intent("com.galrotia.lagupramukalengkap.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.galrotia.lagupramukalengkap.extra.PLAYER_TYPE", 0);
            bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind to the track cache; cacheConnection loads this screen's cache and syncs the list.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Communicate with additional services.
        if (audioServiceReceiver == null) {
            // Playback broadcasts: state, now-playing text, position, track change and error, all
            // handled by AudioServiceReceiver.
            final IntentFilter filter = new IntentFilter("com.galrotia.lagupramukalengkap.broadcast.STATE_CHANGED");
            filter.addAction("com.galrotia.lagupramukalengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.galrotia.lagupramukalengkap.broadcast.POSITION_CHANGED");
            filter.addAction("com.galrotia.lagupramukalengkap.broadcast.TRACK_CHANGED");
            filter.addAction("com.galrotia.lagupramukalengkap.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.galrotia.lagupramukalengkap.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.galrotia.lagupramukalengkap.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            // Playlist manager broadcasts for load, not-loaded, save, expand and error results,
            // handled by PlaylistManagerReceiver.
            final IntentFilter filter = new IntentFilter("com.galrotia.lagupramukalengkap.Audio219559.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.galrotia.lagupramukalengkap.Audio219559.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.galrotia.lagupramukalengkap.Audio219559.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.galrotia.lagupramukalengkap.Audio219559.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.galrotia.lagupramukalengkap.Audio219559.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Until the service connects this shows the disabled no_track state.
        this.updatePlayerControls();
    }

    @Override
    protected void onToolbarSwatchReady(final int backgroundColor, final int foregroundColor) {
        // -1 keeps the current background; the foreground color goes to applyColors, where -1
        // means theme colors.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            final LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // Save the current playlist to local storage.
    private void savePlaylist() {
        final Intent intent = new Intent("com.galrotia.lagupramukalengkap.Audio219559.PlaylistManager.action.SAVE", null, this, Audio219559_PlaylistManager.class);
        intent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILENAME", "Audio219559_playlist.json");
        // The playlist is stashed in the manager before startService, so it is in place when the
        // SAVE request is handled.
        Audio219559_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Runs in the background and reads the activity's playlist and services through activity,
     * which syncCache sets before execute. It returns whether any cache state changed, and
     * onPostExecute redraws the list only then.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        Audio219559 activity;

        @Override
        protected final Object doInBackground(final Object[] array) {
            final Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if (playlist != null && this.activity.cacheService != null) {
                // The network policy is read once per run and used for every item.
                final boolean allowStreaming = NetworkPolicy.isStreamingAllowed();
                final boolean canDownload = NetworkPolicy.isDownloadingAllowed();
                if (this.activity.audioService != null) {
                    final boolean sameAs = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    AudioItem current;
                    // When the service is not on this playlist, current is AudioItem.empty()
                    // rather than the service's item.
                    if (sameAs) {
                        current = this.activity.audioService.getCurrentItem();
                    } else {
                        current = AudioItem.empty();
                    }
                    // The loop stops early once the task is cancelled.
                    for (int size = this.activity.playlist.size(), i = 0; i < size && !this.isCancelled(); ++i) {
                        final AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean matches = item.matches(current);
                            if (this.activity.cacheService.isAvailable(uri)) {
                                final CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                                // If a record is marked cached but its file is gone, or streaming is
                                // not allowed, the record is unflagged.
                                if (cacheItem.cached) {
                                    boolean fileAvailable;
                                    // A cached record stays flagged only while streaming is
                                    // allowed and its file exists; otherwise the flag is dropped.
                                    if (allowStreaming && this.cacheFileExists(cacheItem.fileName)) {
                                        fileAvailable = true;
                                    } else {
                                        fileAvailable = false;
                                    }
                                    if (!fileAvailable) {
                                        this.activity.cacheService.setCachedFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileAvailable;
                                    if (allowStreaming && this.cacheFileExists(cacheItem.fileName)) {
                                        fileAvailable = true;
                                    } else {
                                        fileAvailable = false;
                                    }
                                    if (fileAvailable) {
                                        this.activity.cacheService.setCachedFlag(uri, true);
                                    } else {
                                        this.activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading when the network policy allows it
                                // and the item is downloadable and not a live stream.
                                if (canDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.cacheService.download(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!sameAs || !matches) {
                                        this.activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The service's current item gets STREAMING or PLAYING while playing
                            // and PAUSED while paused; a stopped service leaves its state alone.
                            if (sameAs && matches) {
                                if (this.activity.audioService.isPlaying()) {
                                    AudioCacheService cacheService;
                                    if (this.activity.audioService.isStreaming()) {
                                        cacheService = this.activity.cacheService;
                                        cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cacheService = this.activity.cacheService;
                                        cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    final AudioCacheService cacheService = this.activity.cacheService;
                                    cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // With no bound playback service only the cached flags and DOWNLOADED records
                    // are reconciled, and playback states are not touched. Example: a cached
                    // record whose file was deleted is unflagged and the list is redrawn.
                    for (int size = this.activity.playlist.size(), k = 0; k < size && !this.isCancelled(); ++k) {
                        final AudioItem item = this.activity.playlist.getItem(k);
                        if (item != null) {
                            final String uri = item.uri;
                            if (this.activity.cacheService.isAvailable(uri)) {
                                final CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    boolean fileAvailable;
                                    if (allowStreaming && this.cacheFileExists(cacheItem.fileName)) {
                                        fileAvailable = true;
                                    } else {
                                        fileAvailable = false;
                                    }
                                    if (!fileAvailable) {
                                        this.activity.cacheService.setCachedFlag(uri, false);
                                    } else {
                                        continue;
                                    }
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    boolean fileAvailable;
                                    if (allowStreaming && this.cacheFileExists(cacheItem.fileName)) {
                                        fileAvailable = true;
                                    } else {
                                        fileAvailable = false;
                                    }
                                    if (fileAvailable) {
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
                final AudioCacheService cacheService = this.activity.cacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object o) {
            // A cancelled task or an unchanged cache leaves the list as it is.
            final Boolean b = (Boolean) o;
            if (!this.isCancelled() && b && this.activity.recycler != null) {
                final RecyclerView.Adapter adapter = this.activity.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Same check as the activity's cacheFileExists, run from the background thread.
         */
        private boolean cacheFileExists(final String s) {
            return this.activity.cacheService != null && s != null && s.length() > 0 && new File(this.activity.cacheService.getFilePath(s)).exists();
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // Broadcasts are ignored while the service is on another playlist, so this screen only
            // reacts to its own playback.
            if (!Audio219559.this.isPlaylistPlaying()) {
                return;
            }
            if ("com.galrotia.lagupramukalengkap.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.galrotia.lagupramukalengkap.extra.STATE");
                intent.getIntExtra("com.galrotia.lagupramukalengkap.extra.PLAYER_TYPE", 0);
                // The state string must be a PlaybackState constant name; valueOf throws
                // otherwise.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the pause button and the new title with the bar at 0;
                    // Stopped resets the bar and clears a real title; Playing refreshes all
                    // controls; Paused shows play and starts blinking.
                    case Preparing: {
                        if (Audio219559.this.audioService != null) {
                            Audio219559.this.setTrackTitle(Audio219559.this.audioService.getNowPlayingText());
                        }
                        Audio219559.this.updatePlayPauseButtons(true);
                        Audio219559.this.stopBlink();
                        if (Audio219559.this.seekBar != null) {
                            Audio219559.this.seekBar.setProgress(0);
                        }
                        Audio219559.this.setCurrentTime("0:00");
                        break;
                    }
                    case Stopped: {
                        Audio219559.this.resetSeekBar();
                        Audio219559.this.updatePlayPauseButtons(false);
                        Audio219559.this.stopBlink();
                        if (Audio219559.this.statusText != null && !Audio219559.this.statusText.equals(Audio219559.this.getString(R.string.no_track))) {
                            Audio219559.this.setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        Audio219559.this.updatePlayerControls();
                        Audio219559.this.updatePlayPauseButtons(true);
                        Audio219559.this.stopBlink();
                        break;
                    }
                    case Paused: {
                        Audio219559.this.updatePlayPauseButtons(false);
                        Audio219559.this.startBlink();
                        break;
                    }
                    default:
                        break;
                }
                // Each state change redraws the list and resyncs cache states so rows show the new
                // playback state.
                final RecyclerView.Adapter adapter = Audio219559.this.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                Audio219559.this.syncCache();
            } else if ("com.galrotia.lagupramukalengkap.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio219559.this.seekBar == null) {
                    return;
                }
                // The position extra defaults to 0.
                final int position = intent.getIntExtra("com.galrotia.lagupramukalengkap.extra.SEEK_POSITION", 0);
                Audio219559.this.seekBar.setProgress(position);
                Audio219559.this.setCurrentTime(TimeFormatter.format(position));
            } else if ("com.galrotia.lagupramukalengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.galrotia.lagupramukalengkap.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track; a real text arriving while stopped is blanked when a
                // real title is already shown.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = Audio219559.this.getString(R.string.no_track);
                } else if (Audio219559.this.audioService != null && Audio219559.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio219559.this.statusText != null && !Audio219559.this.statusText.equals(Audio219559.this.getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                Audio219559.this.setTrackTitle(nowPlayingText);
            } else if (!"com.galrotia.lagupramukalengkap.broadcast.TRACK_CHANGED".equals(action)
                    && "com.galrotia.lagupramukalengkap.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.galrotia.lagupramukalengkap.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio219559.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Listens for responses from service used to create ringtone files.
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.galrotia.lagupramukalengkap.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.galrotia.lagupramukalengkap.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    // Listens for responses from the playlist manager.
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            boolean sameAs;
            if ("com.galrotia.lagupramukalengkap.Audio219559.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                sameAs = true;
                // sameAs has to be worked out before this.playlist is replaced by the stashed one.
                // A service that has no playlist yet counts as a match. It is false when no
                // service is bound, which also keeps the setPlaylist call away from a null
                // service.
                if (Audio219559.this.audioService == null || Audio219559.this.audioService.getPlaylist() != null && !Audio219559.this.audioService.getPlaylist().isSameAs(Audio219559.this.playlist)) {
                    sameAs = false;
                }
                // The stored modes override whatever the loaded playlist carried.
                final Playlist.RepeatMode repeatMode = Audio219559.this.getRepeatModeSetting();
                final Playlist.ShuffleMode shuffleModeSetting = Audio219559.this.getShuffleModeSetting();
                final Playlist stashed = Audio219559_PlaylistManager.getCurrentPlaylist();
                // A null stashed playlist leaves everything as it was.
                if (stashed != null) {
                    Audio219559.this.playlist = stashed;
                    Audio219559.this.playlist.repeatMode = repeatMode;
                    Audio219559.this.playlist.shuffleMode = shuffleModeSetting;
                    // The service is synced to the new list before the adapter shows it.
                    Audio219559.this.syncServicePlaylist(Audio219559.this.playlist);
                    Audio219559.this.refreshList();
                    Audio219559.this.updateModeIndicators();
                    // Loaded results are saved back right away.
                    Audio219559.this.savePlaylist();
                    if (sameAs) {
                        Audio219559.this.audioService.setPlaylist(Audio219559.this.playlist);
                        Audio219559.this.audioService.startPosition = 0;
                    }
                    Audio219559.this.updatePlayerControls();
                    // Blinking resumes if the service is paused on the new list.
                    if (Audio219559.this.audioService != null && Audio219559.this.isPlaylistPlaying() && Audio219559.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio219559.this.startBlink();
                    }
                }
                return;
            }
            if ("com.galrotia.lagupramukalengkap.Audio219559.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio219559.this.expandPlaylist();
                return;
            }
            if ("com.galrotia.lagupramukalengkap.Audio219559.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                sameAs = true;
                // Same matching rule as for PLAYLIST_LOADED, worked out before the playlist is
                // replaced.
                if (Audio219559.this.audioService == null || Audio219559.this.audioService.getPlaylist() != null && !Audio219559.this.audioService.getPlaylist().isSameAs(Audio219559.this.playlist)) {
                    sameAs = false;
                }
                final Playlist.RepeatMode repeatMode = Audio219559.this.getRepeatModeSetting();
                final Playlist.ShuffleMode shuffleModeSetting = Audio219559.this.getShuffleModeSetting();
                final Playlist stashed = Audio219559_PlaylistManager.getCurrentPlaylist();
                if (stashed != null) {
                    Audio219559.this.playlist = stashed;
                    Audio219559.this.playlist.repeatMode = repeatMode;
                    Audio219559.this.playlist.shuffleMode = shuffleModeSetting;
                    Audio219559.this.syncServicePlaylist(Audio219559.this.playlist);
                    Audio219559.this.refreshList();
                    Audio219559.this.updateModeIndicators();
                    // No save here: the expand request already set SAVE_AFTER_EXPANDING.
                    if (sameAs) {
                        Audio219559.this.audioService.setPlaylist(Audio219559.this.playlist);
                        Audio219559.this.audioService.startPosition = 0;
                    }
                }
                // The spinner hides even when no playlist was stashed.
                Audio219559.this.hideRefresh();
                return;
            }
            // PLAYLIST_SAVED needs no action; an ERROR hides the spinner only when its status is
            // ERROR_EXPANDING.
            if (!"com.galrotia.lagupramukalengkap.Audio219559.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.galrotia.lagupramukalengkap.Audio219559.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String status = intent.getStringExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // PlaylistStatus.valueOf throws for a status string that is not a constant
                    // name.
                    if (PlaylistStatus.valueOf(status) == PlaylistStatus.ERROR_EXPANDING) {
                        Audio219559.this.hideRefresh();
                    }
                }
            }
        }
    }
}
