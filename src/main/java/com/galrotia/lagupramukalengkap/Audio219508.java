/*
 * Shows a playlist of audio tracks in a RecyclerView and controls playback by sending action
 * intents to a bound AudioService, while a bound AudioCacheService keeps track of downloaded
 * copies of tracks. onStart binds both services and registers three local broadcast receivers.
 * Service broadcasts then drive the seek bar, time labels, title and play/pause buttons, and
 * playlist manager broadcasts replace the list once it has been loaded or expanded. A playlist is
 * either built at once from resource arrays or, when it is expandable, loaded from a saved JSON
 * file through Audio219508_PlaylistManager, with an expand request when no saved list comes back.
 * Shuffle and repeat modes are stored in shared preferences and applied to both this screen's list
 * and the service's list. Context menu actions set sounds after the write-settings and storage
 * permissions, share, download, and show track metadata that background tasks fetch into managed
 * dialogs.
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
 * Activity that allows users to browse a playlist of mp3 files and play their selection.
 */
public class Audio219508 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * Holds -1 until onCreate resolves it through AppColors.getAccentColor. Both share actions
     * pass it to AppColors.getName to build their fallback text when no track text is available.
     */
    int accentColor = -1;

    /**
     * Set from the binder in onServiceConnected and set back to null in onDestroy. Nearly every
     * player action checks it for null first, so those actions do nothing until the bind has
     * completed.
     */
    private AudioService audioService;
    /**
     * Each receiver is created and registered with the local broadcast manager in onStart, then
     * unregistered and nulled in onStop, so a null field means that receiver is not registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * serviceBound becomes true only in onServiceConnected. serviceBindRequested is set as soon as
     * bindService is called, which stops onStart from asking for a second binding while the first
     * connection is still pending. onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Refreshed from PodcastPreferences in onStart. The intents built in this class still pass
     * player type 0 explicitly.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * The list this screen shows and edits. It is replaced as a whole on PLAYLIST_LOADED and
     * PLAYLIST_EXPANDED broadcasts. onServiceConnected swaps in the service's own instance when
     * both describe the same list, so index changes made by the service then show here without
     * copying.
     */
    private Playlist playlist;

    /**
     * Set in onCreate before any receiver exists. onStart and onStop use it to register and
     * unregister all three receivers.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Last text passed to setTrackTitle. It is kept even when the title view has not been found
     * yet, and it is saved across recreation under STATE_KEY_STATUS_TEXT. It is also compared with
     * the no_track string to decide whether new now-playing text may overwrite it.
     */
    private String statusText;

    // current time and total time are in the info bar
    private TextView currentTimeView;
    /**
     * Looked up lazily by setTotalTime on first use, like the other cached views, because the
     * music controls are only inflated from a stub in onCreate.
     */
    private TextView totalTimeView;

    // track title and seekbar are in the music controls bar at the bottom of the screen
    private TextView trackTitleView;
    /**
     * Found again by updatePlayerUi on every call and set to null in onStop. The progress loop and
     * the broadcast handlers skip their seek bar updates while it is null.
     */
    private SeekBar seekBar;

    // disable or abbreviate certain context menu items
    private boolean contextRingtoneEnabled = true;
    /**
     * Each flag controls both whether its context menu entry is created and whether
     * onContextItemSelected handles that entry. Turning one off removes the entry and also ignores
     * a selection of it.
     */
    private boolean contextNotificationEnabled = true;
    private boolean contextAlarmEnabled = true;
    private boolean contextShareEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the share action from the toolbar.
     */
    private boolean shareActionEnabled = true;

    /**
     * The three sound constants serve both as context menu group ids and as runtime permission
     * request codes, so onRequestPermissionsResult can map a granted permission straight back to
     * the sound type. The menu item id of each entry carries the track position.
     */
    static final int CONTEXT_MENU_RINGTONE = 1;
    static final int CONTEXT_MENU_NOTIFICATION_SOUND = 2;
    static final int CONTEXT_MENU_ALARM_SOUND = 3;
    static final int CONTEXT_MENU_SHARE = 4;
    static final int CONTEXT_MENU_TRACK_INFO = 6;
    /**
     * Group ids for cache actions. Groups 12 and 14 to 19 are handled through literal values in
     * onContextItemSelected.
     */
    static final int CONTEXT_MENU_DOWNLOAD = 11;
    static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;

    /**
     * Managed dialog ids passed to showDialog. The progress dialog is shown first and is replaced
     * by the info dialog once metadata arrives.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen. onActivityResult uses it to continue a
     * pending set-sound request.
     */
    private static final int ACTIVITY_REQ_WRITE_SETTINGS = 50;
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000. It is sent to the playlist
     * manager as the maximum age of the saved playlist file. onCreate sends 0 instead while track
     * info is being shown or fetched.
     */
    private static final long DEFAULT_PLAYLIST_MAX_AGE = 86400000L;

    /**
     * Created when the activity is constructed, so runnables posted to it run on the main thread.
     * The track info code posts through it so that dialog changes happen after the current dialog
     * callback has returned.
     */
    private final Handler handler = new Handler ();
    /**
     * Rotation of the default display, read once in onCreate. It stays -1 if no display was
     * returned.
     */
    private int displayRotation = -1;

    /**
     * Reused so that a new message replaces the text of the visible toast instead of queueing a
     * second toast.
     */
    private Toast toast = null;

    // track whether or not we should auto-play a track after the playlist loads. By default,
    // we auto-play as soon as the activity loads, but not on orientation changes or returning
    // from a notification.
    private boolean autoPlayPending;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 when there is none. It
     * takes precedence over autoPlayPending, and whichever of onServiceConnected or
     * refreshPlaylistAdapter acts on it first resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Track waiting for a permission or for the write-settings screen, paired with
     * pendingRequestCode. Both go back to -1 when the request finishes, is refused or is
     * cancelled.
     */
    private int pendingTrackIndex = -1;

    /**
     * True when the resource arrays describe a list that the playlist manager must expand. It
     * decides between loading, saving and building the list directly from resources, and it
     * survives recreation through the saved state.
     */
    private boolean playlistExpandable;

    /**
     * At most one sync runs at a time: syncCache cancels the previous task before starting a new
     * one, and onStop cancels the task and clears this field.
     */
    private CacheSyncTask cacheSyncTask;
    //----------------------------------------------------------------------------------------------

    // blinks the current time while paused
    private boolean blinkVisible = false;

    /**
     * Each tick shows or hides the current time and then flips blinkVisible, so the time flashes
     * while playback is paused. A tick does nothing before the time view has been found.
     * stopBlinking stops the timer and leaves the view visible.
     */
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility((blinkVisible ? View.VISIBLE : View.INVISIBLE));
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Self-rescheduling progress loop. Each run copies the service position into the seek bar and
     * the time label, then posts itself again one second later, but only while the service reports
     * that it is playing. A pause, a stop, or a null service or seek bar ends the loop until
     * updatePlayerUi posts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // update seek and current time to match where playback is
                    int currentPosition = audioService.getPosition();

                    // A position of -1 means the service has no position to report, so the label
                    // shows 0:00 instead of a formatted negative time.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }

                    // update once a second if we're playing
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Static, so all instances of this activity share one checker.
     */
    static private AndromoActivity.ParentActivityChecker sParentHelper = new AndromoActivity.ParentActivityChecker();
    //----------------------------------------------------------------------------------------------

    private static boolean sFirstRun = true;
    /**
     * Sound request waiting on a permission, holding one of the CONTEXT_MENU sound constants. -1
     * means nothing is pending.
     */
    private int pendingRequestCode = -1;
    //----------------------------------------------------------------------------------------------

    private ImageButton playButton;
    private ImageButton pauseButton;
    private int toolbarColor;
    /**
     * Tint for the control bar icons and texts until applyToolbarTheme overwrites it from the
     * toolbar theme or from the swatch color. activeTintColor starts equal to it and is later set
     * to the theme's secondary text color.
     */
    private int tintColor = -536870913;
    private int activeTintColor = tintColor;

    /**
     * The request codes handled here are the CONTEXT_MENU sound constants passed by
     * requestSetSoundPermission. A grant sets the pending track as that kind of sound, while a
     * refusal or an empty result array does nothing. Unknown codes go to the superclass, and the
     * pending request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case CONTEXT_MENU_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case CONTEXT_MENU_NOTIFICATION_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case CONTEXT_MENU_ALARM_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        // Clearing here ends the request even when permission was refused, so onActivityResult
        // finds nothing to continue.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }
    //----------------------------------------------------------------------------------------------

    @Override
    public void onItemClick(int index) {
        // Negative indexes are ignored. Any other index goes straight to playTrack, which starts
        // that track from the beginning.
        if (index < 0) return;
        playTrack(index);
        analyticsEventName();
        getActivityTitleForAnalytics();
    }
    //----------------------------------------------------------------------------------------------
    private void playTrack(int index) {

        // The local list's current index moves first, even when the service is not bound yet, so
        // the adapter and a later press of the play button see the chosen track.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // The item is taken from the adapter rather than from the playlist. If the adapter item or
        // the service is null, nothing is sent to the service.
        PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
        AudioItem audioItem = (adapter != null ? (AudioItem)adapter.getItem(index) : null);

        if (audioItem != null && audioService != null) {
            // The service receives this activity's playlist and a start position of 0 before the
            // play intent, so the intent's TRACK_INDEX is resolved against this list from the
            // start of the track.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.galrotia.lagupramukalengkap.extra.TRACK_INDEX", index);
            // startService is used as well as binding, so playback keeps the service running on
            // its own after this activity unbinds in onStop.
            startService(intent);

            // invalidate track title so that the view is looked up again
            trackTitleView = null;

            // Without a binding the UI cannot read the service yet. The bind leads to
            // onServiceConnected, which refreshes the player UI itself. With a binding already in
            // place, the UI is refreshed here.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }
    //----------------------------------------------------------------------------------------------

    private void setTrackTitle(String status) {
        // statusText is set before the view lookup so the text is kept even if the controls are
        // not inflated yet. onCreate writes it back into the view after recreation.
        statusText = status;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(status);
        }
    }
    //----------------------------------------------------------------------------------------------

    private void setTotalTime(String time) {
        // Looks the view up on first use and caches it. If the layout has no such view, the call
        // does nothing.
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }
    //----------------------------------------------------------------------------------------------

    private void setCurrentTime(String time) {
        // Uses the same lazy lookup as setTotalTime. The cached view is also the one that the
        // blink timer and stopBlinking act on, so they do nothing until this method has run once.
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }
    //----------------------------------------------------------------------------------------------

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        // An invalid position produces an empty menu. Each entry gets its action as the group id
        // and the track position as the item id, and onContextItemSelected reads both back. The
        // header is the track title, or a generic title when the playlist returns no item, and the
        // track info entry appears only when an item exists.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem ai = playlist.getItem(position);
            if (ai != null) {
                menu.setHeaderTitle(ai.title);
                menu.add(CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // we may not have a telephone installed, such as on an ebook reader
            if (contextRingtoneEnabled && hasTelephony()) {
                // hasTelephony treats a missing TelephonyManager as a phone, so the ringtone entry
                // is hidden only on devices that report PHONE_TYPE_NONE.
                menu.add(CONTEXT_MENU_RINGTONE,position, 0, R.string.audio_context_menu_ringtone);
            }
            if (contextNotificationEnabled) {
                menu.add(CONTEXT_MENU_NOTIFICATION_SOUND, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (contextAlarmEnabled) {
                menu.add(CONTEXT_MENU_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (contextShareEnabled) {
                menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }
    //----------------------------------------------------------------------------------------------

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // The item id is the track position set in onCreateContextMenu. A value of -1 means the
        // item did not come from the playlist menu, so it goes to the superclass unchanged.
        final int position = item.getItemId();
        if (position != -1) {
            // This was a playlist context menu item
            int groupId = item.getGroupId();
            // The group id selects the action. Cases that break out of the switch return true
            // after it, cases with their own return report their own result, and unknown groups go
            // to the superclass.
            switch (groupId) {
                case CONTEXT_MENU_RINGTONE: {
                    if (contextRingtoneEnabled) {
                        // All three sound types follow the same two-step path. Without permission
                        // to change system settings, the user is first sent to the write-settings
                        // screen, and onActivityResult then continues with the storage permission
                        // check in requestSetSoundPermission.
                        if (canWriteSettings()) {
                            requestSetSoundPermission(CONTEXT_MENU_RINGTONE, position);
                        } else {
                            requestWriteSettingsPermission(CONTEXT_MENU_RINGTONE, position);
                        }
                        return true;
                    }
                    break;
                }
                case CONTEXT_MENU_NOTIFICATION_SOUND: {
                    if (contextNotificationEnabled) {
                        if (canWriteSettings()) {
                            requestSetSoundPermission(CONTEXT_MENU_NOTIFICATION_SOUND, position);
                        } else {
                            requestWriteSettingsPermission(CONTEXT_MENU_NOTIFICATION_SOUND, position);
                        }
                        return true;
                    }
                    break;
                }
                case CONTEXT_MENU_ALARM_SOUND: {
                    if (contextAlarmEnabled) {
                        if (canWriteSettings()) {
                            requestSetSoundPermission(CONTEXT_MENU_ALARM_SOUND, position);
                        } else {
                            requestWriteSettingsPermission(CONTEXT_MENU_ALARM_SOUND, position);
                        }
                        return true;
                    }
                    break;
                }
                case CONTEXT_MENU_SHARE: {
                    if (contextShareEnabled) {
                        Intent intent = null;

                        // The shared text comes from buildNowPlayingText, and the app-name
                        // fallback is used if that text is empty. A null playlist or item shows an
                        // error toast, and no share activity is started.
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);

                            if (audioItem != null) {
                                String nowPlaying = buildNowPlayingText(audioItem);
                                if (nowPlaying.length() == 0) {
                                    nowPlaying =
                                            getString(R.string.listening_to,
                                                    AppColors.getName(this, accentColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                Toast.makeText(
                                        this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        // If no intent was built, the case breaks and the method still returns
                        // true below the switch.
                        if (intent != null) {
                            startActivity(intent);
                            return true;
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_TRACK_INFO: {
                    // Only the item is recorded here. Showing the progress dialog triggers
                    // onPrepareDialog, which starts the metadata task for pendingTrackItem.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            pendingTrackItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                }
                // Download, then play. A PendingIntent for the audio service's PLAY action is
                // handed to the cache service so playback can start after the file arrives. It
                // carries the track index, player type 0, the playlist id, the playlist manager
                // prefix, the title when one is known, and a nested PendingIntent that loads the
                // saved playlist JSON. Live streams and items that are not downloadable are
                // skipped, and the case returns true either way.
                case CONTEXT_MENU_DOWNLOAD: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Extras do not take part in PendingIntent matching, so a fresh
                            // request code from IdGenerator stops this play intent from being
                            // matched to one created earlier for another track. The load intent
                            // gets its own fresh code as well.
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;

                            // intent that starts playback once the download has finished
                            Intent playIntent = new Intent("com.galrotia.lagupramukalengkap.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.galrotia.lagupramukalengkap.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.galrotia.lagupramukalengkap.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.galrotia.lagupramukalengkap.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }
                            playIntent.putExtra("com.galrotia.lagupramukalengkap.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio219508_PlaylistManager.getPackagePrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.galrotia.lagupramukalengkap.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio219508_PlaylistManager.createLoadIntent(this,
                                    "Audio219508_playlist.json");
                            playIntent.putExtra("com.galrotia.lagupramukalengkap.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                            // When the cache service is bound, the download starts directly.
                            // Otherwise the same request goes out as a DOWNLOAD intent that starts
                            // the cache service with the source uri, AUTOPLAY set to true and the
                            // play PendingIntent.
                            if (pendingPlayIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.uri, false, true, pendingPlayIntent);
                                } else {
                                    Intent cacheIntent =
                                            new Intent("com.galrotia.lagupramukalengkap.AudioCache.action.DOWNLOAD", null,
                                                    getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.galrotia.lagupramukalengkap.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("com.galrotia.lagupramukalengkap.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.galrotia.lagupramukalengkap.extra.AUTOPLAY_INTENT",
                                            pendingPlayIntent);
                                    startService(cacheIntent);
                                }
                                analyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(
                                        this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    return true;
                }
                // Group 12 downloads without playing afterwards. A bound cache service is called
                // directly; otherwise a DOWNLOAD intent with AUTOPLAY set to false starts the
                // service.
                case 12: {
                    // download without playing afterwards
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri);
                                return true;
                            }
                            Intent cacheIntent =
                                    new Intent("com.galrotia.lagupramukalengkap.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.galrotia.lagupramukalengkap.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.galrotia.lagupramukalengkap.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                    return true;
                }
                case CONTEXT_MENU_CANCEL_DOWNLOAD: {
                    // Cancelling needs the bound cache service. Without it, the selection is
                    // consumed and nothing happens.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    return true;
                }
                // Groups 14 and 15 both start the selected track from the beginning, the same as
                // tapping the row.
                case 14:
                case 15: {
                    playTrack(position);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    return true;
                }
                // Group 16 pauses and group 17 stops, but only when the service is on this same
                // list and the selected row is its current track. Choosing the action on a row
                // that is not playing does nothing.
                case 16: {
                    // pause the current track
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    return true;
                }
                case 17: {
                    // stop the current track
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    return true;
                }
                // Group 18 rewinds. For the track the service is playing, playback seeks to 0 and
                // setProgress2 stores 0 for its uri. For any other row, only setProgress2 runs,
                // and only if the cache service is bound. The list is redrawn when either
                // happened, so a row that showed partial progress goes back to its start.
                case 18: {
                    // rewind the track to the beginning
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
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
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;
                }
                // Group 19 deletes the cached copy, either directly through a bound cache service
                // or by starting that service with a DELETE intent.
                case 19: {
                    // delete the cached file
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.delete(audioItem.uri);
                                return true;
                            }
                            Intent cacheIntent =
                                    new Intent("com.galrotia.lagupramukalengkap.AudioCache.action.DELETE", null,
                                            getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.galrotia.lagupramukalengkap.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
                        }
                    }
                    return true;
                }
                default:
                    return super.onContextItemSelected(item);
            }

            // Reached only after a case breaks. The selection still counts as handled.
            return true;
        }

        return super.onContextItemSelected(item);
    }
    //----------------------------------------------------------------------------------------------

    @Override
    public void onClick(View v) {
        // Each control sends an action intent to the bound service. With no service, play, pause
        // and stop do nothing. Prev and next act on the service only while it plays this list;
        // otherwise they move this list's current index and redraw the rows.
        if (v != null) {
            final int id = v.getId();
            // Play hands this activity's list to the service, then starts the playlist's current
            // track from position 0. It uses track 0 when there is no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra(
                            "com.galrotia.lagupramukalengkap.extra.TRACK_INDEX",
                            (playlist != null ? playlist.getCurrentIndex() : 0));
                    intent.putExtra(
                            "com.galrotia.lagupramukalengkap.extra.PLAYER_TYPE",
                            0);
                    startService(intent);

                    analyticsEventName();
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
                // When the service is on another list or is unbound, prev only moves the
                // highlighted track locally and nothing starts playing.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(
                            this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {

                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(
                            this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode newShuffleMode;
                String modeString;

                // Any mode other than SEQUENTIAL counts as on, so a press switches it to
                // SEQUENTIAL. SEQUENTIAL switches to SHUFFLE.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    modeString = getString(R.string.audio_shuffle_is_on);
                } else {
                    newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    modeString = getString(R.string.audio_shuffle_is_off);
                }

                setShuffleMode(newShuffleMode, modeString);
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();

                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, and
                // announces each new mode in a toast.
                switch (currentRepeatMode) {
                    case OFF: {
                        setRepeatMode(
                                Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    }

                    case ONE_TRACK: {
                        setRepeatMode(
                                Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    }

                    case ALL_TRACKS: {
                        setRepeatMode(
                                Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }
    //----------------------------------------------------------------------------------------------

    private void updatePlayButtons(boolean isPlaying) {

        // only show pause if this activity's playlist is the one playing
        boolean isActivePlaylist = (isPlaying && isPlayingCurrentPlaylist());

        // if we're playing and this is the active playlist, hide play.
        // otherwise, hide pause
        if (playButton == null) {
            // Play and pause are shown as alternatives, so exactly one of them is visible when
            // both exist. For example, isPlaying true while the service plays a different list
            // still shows play, because isActivePlaylist is false.
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isActivePlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isActivePlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    //----------------------------------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters here. The music controls stub is inflated before any control is looked up,
        // the list view is set up before a playlist is given to an adapter, and saved state is
        // read before deciding whether to load, expand or build the playlist.
        super.onCreate(savedInstanceState);

        // create our own local broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio219508_activity_title);

        // inflate the music controls
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID makes the inflated layout keep the id set on its own root view instead of
            // taking one from the stub.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached in fields because updatePlayButtons toggles them
        // often. The other buttons only need their click listener.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The RecyclerView must exist in the layout. Later code such as playTrack and the
        // receivers reads its adapter without checking the view itself.
        playlistView = (RecyclerView)findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // Resolved only while the field still holds -1.
        if (accentColor == -1) {
            accentColor = AppColors.getAccentColor(this);
        }

        boolean haveTrackInfo = false;

        // Restores the track info dialog contents, the pending metadata item and the
        // refresh-action flags written by onSaveInstanceState, so an open or loading dialog can be
        // rebuilt after rotation.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_KEY_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(STATE_KEY_LAST_BAD_HTML);
            pendingTrackItem = (AudioItem)savedInstanceState.getParcelable(STATE_KEY_GETTING_TRACK_INFO);
            // haveTrackInfo marks a metadata lookup that was running when the activity was
            // destroyed. It lowers the playlist load age below.
            haveTrackInfo = (pendingTrackItem != null);

            trackInfoTitle = savedInstanceState.getString(STATE_KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_KEY_TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(STATE_KEY_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(STATE_KEY_START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(STATE_KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_KEY_PLAYLIST_IS_EXPANDABLE);
        }

        boolean wasNotificationRunning = false;

        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack selects a track to start and is -1 when absent. fromNotification feeds
            // the autoPlayPending decision below.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            wasNotificationRunning = intent.getBooleanExtra("fromNotification", false);
        }

        // auto-play the first track unless the activity is being restored from a saved state
        // (ex: screen rotation) or was opened from the notification
        autoPlayPending = (savedInstanceState == null && !wasNotificationRunning);

        // If the playlist manager is not already loading, this screen starts the work. Expandable
        // lists are loaded in the background from the saved JSON file, and other lists are built
        // at once from the resource arrays.
        if (!Audio219508_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio219508_track_types,
                    R.array.Audio219508_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A dialog that is open or still being prepared sends 0 as the maximum age instead
                // of one day. Example: after rotation with the info dialog open, showingTrackInfo
                // is true, so maxAge is 0L.
                long maxAge = (showingTrackInfo || haveTrackInfo ? 0L : DEFAULT_PLAYLIST_MAX_AGE);
                loadPlaylist(maxAge);
            } else {
                // The non-expandable list is built synchronously with a fixed id, the saved
                // shuffle and repeat modes and this class as owner, and is then bound to the
                // adapter. refreshPlaylistAdapter may auto-play from here if the service is
                // already bound.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.id = "Audio219508/playlist_698021_495624_219508";
                playlistExpander = playlistExpander.fromResources(this,
                        R.array.Audio219508_track_files,
                        R.array.Audio219508_track_titles,
                        R.array.Audio219508_track_descriptions,
                        R.array.Audio219508_track_types);
                playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistExpander.shuffleMode = getShuffleMode();
                playlistExpander.repeatMode = getRepeatMode();
                playlistExpander.ownerClassName = getClass().getName();
                playlist = playlistExpander.build();
                refreshPlaylistAdapter();
            }
        } else {
            // the playlist manager is already loading the playlist
            if (savedInstanceState == null) {
                // While a load is already running, a fresh launch only recomputes whether the list
                // is expandable, and a running expansion restarts the refresh spinner. The result
                // arrives later through PlaylistManagerReceiver.
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio219508_track_types,
                        R.array.Audio219508_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio219508_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // set up the content ads, if any
        AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 takes the tint from the toolbar theme, because no swatch color is known yet.
        applyToolbarTheme(-1);
    }
    //----------------------------------------------------------------------------------------------

    static private String analyticsEventName() {
        // Produces "audio_event" by lower-casing the activity type string and adding a suffix.
        return "Audio".toLowerCase() + "_event";
    }
    //----------------------------------------------------------------------------------------------

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    //----------------------------------------------------------------------------------------------

    @Override
    protected String getActivityTitleForAnalytics() {
        // The activity title string also serves as the screen title for analytics.
        return getString(R.string.Audio219508_activity_title);
    }
    //----------------------------------------------------------------------------------------------

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    //----------------------------------------------------------------------------------------------

    @Override
    protected boolean isParentReachable() {
        return sParentHelper.isReachable(this, "material");
    }
    //----------------------------------------------------------------------------------------------

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    //----------------------------------------------------------------------------------------------

    @Override
    protected Dialog onCreateDialog(int id) {
        // The info dialog's layout is inflated once and kept in trackInfoView, and onPrepareDialog
        // fills it each time the dialog is shown. Closing it with OK or by cancelling clears
        // showingTrackInfo, so onSaveInstanceState stops saving the scroll offset.
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // cache the layout and populate it when we display the dialog
                trackInfoView =
                        LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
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
            case DIALOG_GETTING_TRACK_INFO: {
                // Cancelling the wait dialog cancels the metadata task, drops the pending item and
                // removes the dialog, so the next lookup creates a new one. If no task is set,
                // cancelling only closes the dialog.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;
                            Audio219508.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });

                return progressDialog;
            }
        }
        return super.onCreateDialog(id);
    }
    //----------------------------------------------------------------------------------------------

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // For the info dialog, each of the artist, album, year, shoutcast and description sections
        // is shown only when its text is non-empty. A null or empty text hides the heading,
        // divider and value together. Example: trackInfoArtist "" with trackInfoYear "Y" hides the
        // three artist views and shows the year section. The title falls back to
        // track_has_no_title.
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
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

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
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

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // restore the scroll position
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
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
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Picks how metadata is gathered. A live stream uses a network fetch, an asset uses an
            // AssetFileDescriptor, and anything else is read from the uri as a file. Every branch
            // ends either with a task whose callback shows the track info dialog, or with a posted
            // runnable that removes the wait dialog.
            final AudioItem audioItem = pendingTrackItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    // A live stream whose uri equals lastBadHtml skips the network fetch and goes
                    // straight to fetchTrackInfo with an empty result, which shows only the title
                    // and description.
                    if (isDifferentFromLastBad(audioItem.uri)) {
                        pendingTrackItem = audioItem;
                        MetadataFetchTask fetchTask = new MetadataFetchTask(new Audio219508StreamInfoListener(this, audioItem));
                        metadataTask = fetchTask;
                        // The task is kept in metadataTask so that cancelling the wait dialog, or
                        // onDestroy, can cancel it.
                        fetchTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    fetchTrackInfo(audioItem, TrackResult.empty());
                    return;
                }

                pendingTrackItem = audioItem;
                TrackInfoCallback fetchFinishedCallback = new Audio219508TrackInfoListener(this, audioItem);

                // Asset items are opened through the asset manager. Example: folder "music" and
                // uri "a.mp3" open "music/a.mp3", while a null or empty folder opens "a.mp3"
                // directly.
                if (audioItem.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(fetchFinishedCallback);
                    metadataTask = assetTask;

                    try {
                        // grab the info from the asset
                        String audioFile = audioItem.uri;
                        String folder = (playlist != null) ? playlist.folder : null;
                        String path = (folder != null && !"".equals(folder) ? folder + "/" + audioFile : audioFile);
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();

                        // If the asset cannot be opened, the pending state is cleared and the wait
                        // dialog is replaced by the item's own title and description on a later
                        // message, after the showDialog call that prepared it returns.
                        metadataTask = null;
                        pendingTrackItem = null;

                        if (handler != null) {
                            handler.post(new Audio219508BasicTrackInfoRunnable(this, audioItem));
                        }
                        return;
                    }
                }

                // Items that are neither streams nor assets pass their uri to a file metadata
                // task.
                FileMetadataTask fileTask = new FileMetadataTask(fetchFinishedCallback);
                metadataTask = fileTask;
                fileTask.execute(new String[]{audioItem.uri});
                return;
            }

            // Reached when pendingTrackItem is null, for example after the dialog is recreated
            // without a pending item. The wait dialog is removed, with a failure toast, instead of
            // being left open.
            if (handler != null) {
                handler.post(new Audio219508TrackInfoErrorRunnable(this));
            }
        }
    }
    //----------------------------------------------------------------------------------------------

    private void requestPlaylistExpand() {

        // start up the playlist manager in the background with the command to expand the
        // playlist. It'll send us a status broadcast when it's done so that we can react.
        Intent intent =
                new Intent("com.galrotia.lagupramukalengkap.Audio219508.PlaylistManager.action.EXPAND", null,
                        getApplicationContext(), Audio219508_PlaylistManager.class);

        // The manager's current playlist is replaced with one that carries this screen's id,
        // source and modes before the expand command is sent. The expanded list comes back through
        // the PLAYLIST_EXPANDED broadcast and PlaylistManagerReceiver.
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.id = "Audio219508/playlist_698021_495624_219508";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerClassName = this.getClass().getName();

        Audio219508_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

        // fill in the file/info static arrays from the resources
        intent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio219508_track_files);
        // The manager receives resource ids rather than strings, so it reads the arrays itself.
        // SAVE_AFTER_EXPANDING asks it to write the result to the same JSON file that loadPlaylist
        // reads.
        intent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio219508_track_titles);
        intent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio219508_track_descriptions);
        intent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio219508_track_types);
        intent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILENAME", "Audio219508_playlist.json");
        intent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The spinner stops on PLAYLIST_EXPANDED, on ERROR_EXPANDING and in onStop.
        startRefreshAnimation();
    }
    //----------------------------------------------------------------------------------------------

    private void loadPlaylist(long maxAgeMillis) {
        // start up the playlist manager in the background with the command to load the playlist.
        // It'll send us a status broadcast when it's done so that we can react.
        Intent intent =
                new Intent("com.galrotia.lagupramukalengkap.Audio219508.PlaylistManager.action.LOAD", null,
                        this, Audio219508_PlaylistManager.class);

        // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. The second one makes
        // PlaylistManagerReceiver request an expansion instead.
        intent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILENAME", "Audio219508_playlist.json");
        intent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }
    //----------------------------------------------------------------------------------------------

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When kept, the share action is forced onto the toolbar as an icon.
        if (!shareActionEnabled) {
            menu.removeItem(R.id.share);
        } else {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }

        // The refresh action exists only when needRefreshAction is set. A refresh that started
        // before the menu existed set startProgressWhenReady, so its spinner starts now that the
        // item can be found.
        if (!needRefreshAction) {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        } else {
            refreshMenuItem = menu.findItem(R.id.refresh);

            // if we were waiting for the refresh item to become available, start animating it now
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        }

        // The superclass variant takes the inflater and a false flag, and its return value becomes
        // this method's result.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    //----------------------------------------------------------------------------------------------

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the matching entry of each submenu from the saved modes, because the modes can
        // also change through the control bar buttons.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();

            if (submenu != null) {
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
                int menuItem = (
                        currentShuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                                ? R.id.shuffle_mode_off
                                : R.id.shuffle_mode_on);

                MenuItem theMenuItem = submenu.findItem(menuItem);
                if (theMenuItem != null) {
                    theMenuItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();

            if (submenu != null) {
                Playlist.RepeatMode currentRepeatMode= getRepeatMode();
                // OFF is the default, so any mode other than ONE_TRACK and ALL_TRACKS checks
                // repeat_mode_off.
                int menuItem = R.id.repeat_mode_off;

                switch (currentRepeatMode) {
                    case ONE_TRACK: {
                        menuItem = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        menuItem = R.id.repeat_mode_all;
                        break;
                    }
                }

                MenuItem theMenuItem = submenu.findItem(menuItem);
                if (theMenuItem != null) {
                    theMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }
    //----------------------------------------------------------------------------------------------

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.share: {
                String nowPlaying = "";

                // With a loaded track, the service's now-playing text is used unless it is empty
                // or equals the no_track text, and a remote item adds its uri. Otherwise the
                // playlist's current track is formatted by buildNowPlayingText. Example: text "T"
                // and remote uri U give the listening_to text for "T", then a space, then U.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 &&
                            !nowPlayingText.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem ai = audioService.getCurrentItem();
                    if (ai != null && ai.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += ai.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // we have a current track
                    AudioItem ai = playlist.getCurrentItem();
                    nowPlaying = buildNowPlayingText(ai);
                }

                if (nowPlaying.length() == 0) {
                    nowPlaying =
                            getString(R.string.listening_to, AppColors.getName(this, accentColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            // The shuffle entries leave handled false, so after the mode changes the item is also
            // passed to super.onOptionsItemSelected, whose result becomes the return value.
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.refresh: {
                // preserve the position and playlist and restore it after we reload the list
                savePlaylistState();

                // Expansion replaces the list. The scroll position saved just before lets
                // refreshPlaylistAdapter scroll back when the new list arrives.
                requestPlaylistExpand();

                analyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.goto_current_track: {
                // This entry only reports that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
        }

        if (!handled) {
            boolean superReturn = super.onOptionsItemSelected(item);
            if (superReturn) {
                return true;
            }
        } else {
            return true;
        }

        return false;
    }

    /**
     * One private preferences file holds PLAYLIST_MODE and REPEAT_MODE. The scroll position and
     * playback state go to the activity's own getPreferences file instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.galrotia.lagupramukalengkap.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Updates this screen's list, then the service's list, then the indicator, then the saved
     * preference, and finally shows the optional toast. Switching to SEQUENTIAL only sets the mode
     * field, and no reordering call is made here.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist audioPlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;

            // don't shuffle the service's playlist twice if it already matches ours
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist == null || !audioPlaylist.hasSameOrder(playlist))) {
                // Example: with playlist null, the service list is shuffled whenever the new mode
                // is SHUFFLE.
                audioPlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes the file synchronously on the calling thread before returning.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }
    //----------------------------------------------------------------------------------------------

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The mode goes to the service, to this screen's list and to REPEAT_MODE in preferences,
        // so it applies to both lists and survives restarts.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // refresh indicator
        updateRepeatIndicator(repeatMode);

        // save state
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }
    //----------------------------------------------------------------------------------------------

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        // The button is looked up on each call. SEQUENTIAL and any other non-shuffle mode get
        // activeTintColor, while SHUFFLE gets tintColor, so the two states differ by color.
        ImageButton imageButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int color;

            switch (mode) {
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = activeTintColor;
                    break;
                }
                case SHUFFLE: {
                    color = tintColor;
                    break;
                }
                default: {
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = activeTintColor;
                }
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
    //----------------------------------------------------------------------------------------------

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        // ONE_TRACK uses the repeat_one icon and the other modes use the plain repeat icon. OFF
        // uses activeTintColor, and both repeat modes use tintColor. The drawable and filter set
        // at the end replace whatever was set inside the switch.
        ImageView imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int resId;
            int color;

            switch (repeatMode) {
                case OFF: {
                    resId = R.drawable.ic_repeat_black_24dp;
                    color = activeTintColor;
                    break;
                }
                case ONE_TRACK: {
                    resId = R.drawable.ic_repeat_one_black_24dp;
                    color = tintColor;
                    break;
                }
                case ALL_TRACKS: {
                    resId = R.drawable.ic_repeat_black_24dp;
                    imageView.setImageDrawable(getResources().getDrawable(resId));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = tintColor;
                    break;
                }
                default: {
                    resId = R.drawable.ic_repeat_black_24dp;
                    color = activeTintColor;
                }
            }
            imageView.setImageDrawable(getResources().getDrawable(resId));
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
    //----------------------------------------------------------------------------------------------

    private void showToast(String message) {
        // Null or empty messages are dropped. The single Toast is created lazily with empty text
        // and then reused.
        if (message == null || message.length() <= 0) {
            return;
        }

        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }
    //----------------------------------------------------------------------------------------------

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by its which argument.
        // cancelListener handles closing by back or by a touch outside the dialog.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }
    //----------------------------------------------------------------------------------------------

    private Playlist.ShuffleMode getShuffleMode() {
        // Reads the saved mode name and uses SEQUENTIAL when nothing has been stored. The branches
        // below apply only when no value came from preferences.
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name()));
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
    //----------------------------------------------------------------------------------------------

    private Playlist.RepeatMode getRepeatMode() {
        // Reads the saved repeat mode name and uses OFF when nothing has been stored. The
        // fallbacks below apply only when preferences gave no value.
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE",
                            Playlist.RepeatMode.OFF.name()));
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
    //----------------------------------------------------------------------------------------------

    private void savePlaylistState() {
        // Stores the first fully visible row as listIndex and uses 0 when no row is fully visible
        // (an empty list gives -1). It also stores the playback state name and the current track
        // index when a playlist exists. refreshPlaylistAdapter reads listIndex to restore the
        // scroll.
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) index = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }
    //----------------------------------------------------------------------------------------------

    @Override
    protected void onPause() {
        // The scroll position and track are saved on every pause, so a refresh or a recreation can
        // return to them.
        super.onPause();
        savePlaylistState();

        activityPaused = false;
    }
    //----------------------------------------------------------------------------------------------

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        activityPaused = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    //----------------------------------------------------------------------------------------------

    private boolean isPlayingCurrentPlaylist() {
        // True only when the service is bound, this screen has a list, and isSameAs reports the
        // service's list as the same one. Most UI updates depend on this check, and
        // AudioServiceReceiver ignores all broadcasts without it.
        return (audioService != null &&
                playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()));
    }
    //----------------------------------------------------------------------------------------------

    static private final String STATE_KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    /**
     * Bundle keys shared by onSaveInstanceState and onCreate. The same key must be used on both
     * sides for a value to come back.
     */
    static private final String STATE_KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    static private final String STATE_KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    static private final String STATE_KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    static private final String STATE_KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    static private final String STATE_KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    static private final String STATE_KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    static private final String STATE_KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    static private final String STATE_KEY_STATUS_TEXT = "StatusText";
    static private final String STATE_KEY_LAST_BAD_HTML = "LastBad7Html";
    static private final String STATE_KEY_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    static private final String STATE_KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    static private final String STATE_KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    static private final String STATE_KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    /**
     * Saves everything needed to rebuild the track info dialogs and the refresh spinner. That
     * covers the pending item (only while a lookup runs), the last bad uri, the dialog texts and
     * scroll offset, the refresh flags and the status text.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        // save track info so that we can restore it if needed
        if (pendingTrackItem != null) {
            state.putParcelable(STATE_KEY_GETTING_TRACK_INFO, pendingTrackItem);
        }
        state.putString(STATE_KEY_LAST_BAD_HTML, lastBadHtml);

        state.putBoolean(STATE_KEY_SHOWING_TRACK_INFO, showingTrackInfo);

        // The scroll offset is read from the live view only while the dialog is showing. Otherwise
        // no offset is written, and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt(STATE_KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        // keep the track info so that the dialog can be shown again when it is recreated
        state.putString(STATE_KEY_TRACK_INFO_TITLE, trackInfoTitle);
        state.putString(STATE_KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        state.putString(STATE_KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        state.putString(STATE_KEY_TRACK_INFO_YEAR, trackInfoYear);
        state.putString(STATE_KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        state.putString(STATE_KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        state.putBoolean(STATE_KEY_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        state.putBoolean(STATE_KEY_NEED_REFRESH_ACTION, needRefreshAction);
        state.putBoolean(STATE_KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        state.putString(STATE_KEY_STATUS_TEXT, statusText);
    }
    //----------------------------------------------------------------------------------------------

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }
    //----------------------------------------------------------------------------------------------

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Every broadcast is ignored unless the service is playing this screen's list.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            boolean isCurrentPlaylist = Audio219508.this.isPlayingCurrentPlaylist();
            if (!isCurrentPlaylist) {
                return;
            }

            if ("com.galrotia.lagupramukalengkap.broadcast.STATE_CHANGED".equals(action)) {
                // player state changed
                String playerStateText = intent.getStringExtra("com.galrotia.lagupramukalengkap.extra.STATE");
                intent.getIntExtra("com.galrotia.lagupramukalengkap.extra.PLAYER_TYPE", 0);
                // The STATE extra holds a PlaybackState constant name. Preparing shows the new
                // title and resets the seek bar, Playing refreshes the whole UI, Paused starts the
                // time blink, and Stopped clears the position and the title.
                switch (AudioService.PlaybackState.valueOf(playerStateText)) {
                    case Preparing: {
                        if (audioService != null) {
                            Audio219508.this.setTrackTitle(audioService.getNowPlayingText());
                        }
                        Audio219508.this.updatePlayButtons(true);
                        Audio219508.this.stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    case Playing: {
                        Audio219508.this.updatePlayerUi();
                        Audio219508.this.updatePlayButtons(true);
                        Audio219508.this.stopBlinking();
                        break;
                    }
                    case Paused: {
                        Audio219508.this.updatePlayButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    }
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar)Audio219508.this.findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        Audio219508.this.updatePlayButtons(false);
                        Audio219508.this.stopBlinking();
                        // The title is blanked only when it shows track text. A title that already
                        // reads no_track is left alone.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            Audio219508.this.setTrackTitle("");
                        }
                        break;
                    }
                }

                // general update
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                Audio219508.this.syncCache();
            } else if ("com.galrotia.lagupramukalengkap.broadcast.POSITION_CHANGED".equals(action)) {
                // seek position changed
                if (seekBar != null) {
                    // update seek and current time
                    int position = intent.getIntExtra("com.galrotia.lagupramukalengkap.extra.SEEK_POSITION", 0);
                    // Only the bar and the current time change here. The one-second loop is not
                    // restarted.
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.galrotia.lagupramukalengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // now playing text changed
                String nowPlaying = intent.getStringExtra("com.galrotia.lagupramukalengkap.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. Non-empty text is replaced by "" while the service is
                // stopped and the title still shows track text, matching how the Stopped state
                // clears it.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                nowPlaying = "";
                            }
                        }
                    }
                }
                Audio219508.this.setTrackTitle(nowPlaying);
            } else if ("com.galrotia.lagupramukalengkap.broadcast.TRACK_CHANGED".equals(action)) {
                // track changed
            } else if ("com.galrotia.lagupramukalengkap.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.galrotia.lagupramukalengkap.extra.ERROR_MESSAGE");
                // A null message leaves the title unchanged.
                if (errorMessage != null) {
                    Audio219508.this.setTrackTitle(errorMessage);
                }
            }
        }
    }
    //----------------------------------------------------------------------------------------------

    private AudioCacheService audioCacheService;
    /**
     * Tracks the cache binding the same way serviceBound tracks the audio binding, and onStop
     * unbinds only when it is true.
     */
    private boolean cacheBound = false;
    private ProgressTracker pendingCacheTask;
    //----------------------------------------------------------------------------------------------

    /**
     * Starts a CacheSyncTask that brings the cache states of the list up to date.
     */
    private void syncCache() {
        // cancel(true) also interrupts the old task's thread, and doInBackground checks
        // isCancelled before each row, so an old sync stops early. A cancelled task gets
        // onCancelled instead of onPostExecute and does not redraw.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.owner = this;
        cacheSyncTask.execute();
    }
    //----------------------------------------------------------------------------------------------

    private boolean isCachedFileAvailable(String path) {
        // Maps a cache file name to its full path through the cache service and checks that the
        // file exists on disk. A null or empty name, or an unbound service, gives false.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }
    //----------------------------------------------------------------------------------------------

    final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean> {
        /**
         * Set by syncCache before execute. doInBackground reads the activity's fields through it
         * from a background thread.
         */
        Audio219508 owner;

        @Override
        protected Boolean doInBackground(Object... objects) {
            // result becomes true whenever a cache record is changed, so onPostExecute redraws the
            // list only when something changed.
            boolean result = false;

            if (owner.playlist != null && owner.audioCacheService != null) {

                // The streaming setting decides whether cached files may stay flagged as cached.
                // The downloading setting decides whether queued downloads are started again.
                boolean allowStreaming = NetworkPolicy.isStreamingAllowed();
                boolean allowDownloading = NetworkPolicy.isDownloadingAllowed();

                if (owner.audioService != null) {
                    boolean playingSameList = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    // When the service is on another list, the current track is
                    // AudioItem.empty(), so every row is treated as not playing.
                    AudioItem currentTrack =
                            (playingSameList ? owner.audioService.getCurrentItem() : AudioItem.empty());

                    int count = owner.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrentTrack = audioItem.matches(currentTrack);

                            // Rows without a cache record skip this reconciliation but can still
                            // get a playing state further down.
                            if (owner.audioCacheService.isAvailable(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(uri);

                                // A cached record keeps its flag only when allowStreaming is set
                                // and the file still exists. Otherwise the flag is cleared.
                                if (cacheItem.cached) {
                                    // check if it still exists
                                    boolean cancelCachedFile =
                                            !(allowStreaming && owner.isCachedFileAvailable(cacheItem.fileName));
                                    // Example: a record flagged as cached whose file has been
                                    // deleted gets its flag cleared. With streaming disallowed,
                                    // the flag is cleared even if the file still exists.
                                    if (cancelCachedFile) {
                                        owner.audioCacheService.setCachedFlag(uri, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // check if it still exists
                                    boolean restoreCachedFile =
                                            allowStreaming && owner.isCachedFileAvailable(cacheItem.fileName);
                                    // A DOWNLOADED record that is not flagged as cached is flagged
                                    // again when its file exists and streaming is allowed, or
                                    // reset to NONE otherwise. Either way result becomes true.
                                    if (restoreCachedFile) {
                                        owner.audioCacheService.setCachedFlag(uri, true);
                                    } else {
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries are passed to download again, skipping live
                                // streams and items that are not downloadable. With downloading
                                // disallowed, they stay queued.
                                if (allowDownloading && state == CacheItem.CacheState.QUEUED) {
                                    // requeue it
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        owner.audioCacheService.download(audioItem.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) {
                                    // not playing according to the audio service
                                    if (!playingSameList || !isCurrentTrack) {
                                        // A row still marked PLAYING or STREAMING is set to
                                        // STOPPED unless it is the track the service is currently
                                        // on for this list.
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }

                            // The current track takes its state from the service: STREAMING or
                            // PLAYING while playing, and PAUSED while paused. Any other service
                            // state leaves the record as it was.
                            if (playingSameList && isCurrentTrack) {
                                // set playing status from audio service
                                if (owner.audioService.isPlaying()) {
                                    CacheItem.CacheState status =
                                            (owner.audioService.isStreaming() ? CacheItem.CacheState.STREAMING :
                                                    CacheItem.CacheState.PLAYING);
                                    owner.audioCacheService.setStatus(uri, status);
                                    result = true;
                                } else if (owner.audioService.isPaused()) {
                                    CacheItem.CacheState status = CacheItem.CacheState.PAUSED;
                                    owner.audioCacheService.setStatus(uri, status);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service, only the cached flags and the DOWNLOADED
                    // states are reconciled, and playing states are left untouched.
                    int count = owner.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (owner.audioCacheService.isAvailable(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(uri);

                                if (cacheItem.cached) {
                                    // check if it still exists
                                    boolean cancelCachedFile =
                                            !(allowStreaming && owner.isCachedFileAvailable(cacheItem.fileName));
                                    if (cancelCachedFile) {
                                        owner.audioCacheService.setCachedFlag(uri, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // check if it still exists
                                    boolean restoreCachedFile =
                                            allowStreaming && owner.isCachedFileAvailable(cacheItem.fileName);
                                    if (restoreCachedFile) {
                                        owner.audioCacheService.setCachedFlag(uri, true);
                                    } else {
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService cacheService = owner.audioCacheService;
            }

            return new Boolean(result);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Runs on the main thread. The redraw is skipped when the task was cancelled or when
            // nothing changed.
            if (!isCancelled() && result && owner.playlistView != null) {
                RecyclerView.Adapter adapter = owner.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
    //----------------------------------------------------------------------------------------------

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    //----------------------------------------------------------------------------------------------

    // hands the loaded playlist to the audio service, keeping the track it is currently on
    private void mergePlaylist(Playlist newPlaylist) {
        // Acts only when both the service and the new list exist. If the service has no list yet,
        // the new list is handed over directly. If the service list matches neither this screen's
        // list nor the new list, the method returns and the service keeps its own list. The
        // callers have already stored the new list in playlist, so the first check compares the
        // service list with it.
        if (audioService != null && newPlaylist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.prepare();
                if (!audioPlaylist.matches((Object) playlist)) {
                    if (!audioPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's current index is trusted only while it still points at the
                    // service's current item. Otherwise the item is looked up in the new list,
                    // first as an item and then by uri. Example: a current item at index 3 in the
                    // old list and at 5 in the new one gives index 5. An item that is found
                    // nowhere leaves the new list's index unchanged.
                    int index = audioPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(audioPlaylist.getItem(index), audioService.getCurrentItem())) {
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
                // The new list takes over the service's playback state before it is handed over.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }
    //----------------------------------------------------------------------------------------------

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // LOADED and EXPANDED both adopt the manager's current playlist, reapply the saved
            // modes, merge the list into the service and rebind the adapter. LOADED also writes
            // the list back to its file and restarts the pause blink. EXPANDED stops the refresh
            // spinner even when no list came back.
            String action = intent.getAction();

            if ("com.galrotia.lagupramukalengkap.Audio219508.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // make sure the audio service is running, and we're connected to it,
                // and that we're playing the current playlist
                boolean isCurrentPlaylist =
                        (Audio219508.this.audioService != null &&
                                (Audio219508.this.audioService.getPlaylist() == null ||
                                        Audio219508.this.audioService.getPlaylist().isSameAs(Audio219508.this.playlist)));
                // isCurrentPlaylist is computed before playlist is replaced, so it tells whether
                // the service had no list or had this screen's old list. The modes are read first
                // because they must be set again on the new list object.
                Playlist.RepeatMode repeatMode = Audio219508.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio219508.this.getShuffleMode();

                // go grab the current playlist
                final Playlist currentPlaylist = Audio219508_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio219508.this.playlist = currentPlaylist;

                    // restore usual switches in case they were changed
                    Audio219508.this.playlist.repeatMode = repeatMode;
                    Audio219508.this.playlist.shuffleMode = shuffleMode;

                    // compare play lists and restore playback position
                    mergePlaylist(Audio219508.this.playlist);

                    Audio219508.this.refreshPlaylistAdapter();
                    Audio219508.this.updateShuffleIndicator(Audio219508.this.getShuffleMode());
                    Audio219508.this.updateRepeatIndicator(Audio219508.this.getRepeatMode());
                    // Writes the adopted list back through the manager, which answers with
                    // PLAYLIST_SAVED.
                    Audio219508.this.savePlaylist();

                    // give our playlist to the audio service if it was playing the current playlist
                    if (isCurrentPlaylist) {
                        Audio219508.this.audioService.setPlaylist(Audio219508.this.playlist);
                        Audio219508.this.audioService.startPosition = 0;
                    }

                    // update the player to reflect the new state
                    Audio219508.this.updatePlayerUi();

                    // start loop to blink pause indicator
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.galrotia.lagupramukalengkap.Audio219508.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // kick off an expand operation
                Audio219508.this.requestPlaylistExpand();
            } else if ("com.galrotia.lagupramukalengkap.Audio219508.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // make sure the audio service is running, and we're connected to it,
                // and that we're playing the current playlist
                boolean isCurrentPlaylist =
                        (Audio219508.this.audioService != null &&
                        (Audio219508.this.audioService.getPlaylist() == null ||
                                Audio219508.this.audioService.getPlaylist().isSameAs(Audio219508.this.playlist)));
                Playlist.RepeatMode repeatMode = Audio219508.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio219508.this.getShuffleMode();

                final Playlist currentPlaylist = Audio219508_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio219508.this.playlist = currentPlaylist;

                    // restore usual switches in case they were changed
                    Audio219508.this.playlist.repeatMode = repeatMode;
                    Audio219508.this.playlist.shuffleMode = shuffleMode;

                    // compare play lists and restore playback position
                    mergePlaylist(Audio219508.this.playlist);

                    Audio219508.this.refreshPlaylistAdapter();
                    Audio219508.this.updateShuffleIndicator(Audio219508.this.getShuffleMode());
                    Audio219508.this.updateRepeatIndicator(Audio219508.this.getRepeatMode());

                    // give our playlist to the audio service if it was playing the current playlist
                    if (isCurrentPlaylist) {
                        Audio219508.this.audioService.setPlaylist(Audio219508.this.playlist);
                        Audio219508.this.audioService.startPosition = 0;
                    }
                }

                // Stops the spinner whether or not a list was returned.
                Audio219508.this.stopRefreshAnimation();
            } else if ("com.galrotia.lagupramukalengkap.Audio219508.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do
            } else if ("com.galrotia.lagupramukalengkap.Audio219508.PlaylistManager.broadcast.ERROR".equals(action)) {
                // error message
                String playlistStatusText = intent.getStringExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.STATUS");
                // The STATUS extra is a PlaylistStatus name. Only an expansion error needs action
                // here, which is stopping the spinner, while load and save errors are ignored.
                if (playlistStatusText != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(playlistStatusText);

                    switch (playlistStatus) {
                        case ERROR_LOADING:
                        case ERROR_SAVING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            Audio219508.this.stopRefreshAnimation();
                            break;
                        }
                    }
                }
            }
        }
    }
    //----------------------------------------------------------------------------------------------

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // Takes the service from the binder's reference, refreshes the UI, resumes the pause blink
        // if this list is paused, then reconciles the playlists and handles auto-play. A non-empty
        // service list that is the same list replaces this screen's instance, and a null or empty
        // one receives this screen's list.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceReference.get();
            serviceBound = true;

            // update the player UI based on the last known state from the service
            updatePlayerUi();

            if (audioService != null) {
                if (isPlayingCurrentPlaylist() &&
                        audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                if (audioPlaylist != null && audioPlaylist.size() != 0) {
                    // is the service playing the same list as our current one?
                    if (Audio219508.this.playlist.isSameAs(audioPlaylist)) {
                        // Sharing the service's instance means index and shuffle changes made by
                        // the service show up in this screen's rows without copying.
                        Audio219508.this.playlist = audioPlaylist;
                        audioService.startPosition = 0;

                        audioService.setAutoPlay(false);
                        PlaylistAdapter wrapper = (PlaylistAdapter) playlistView.getAdapter();
                        if (wrapper != null) {
                            wrapper.setPlaylist(audioPlaylist);
                        }
                    }
                } else {
                    // the audio service doesn't have a list yet, so give it ours
                    audioService.setPlaylist(Audio219508.this.playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // Autoplay happens here only if a playlist exists when the connection arrives.
                // Otherwise refreshPlaylistAdapter does it once the list loads. Both paths reset
                // the flags, so only one of them plays. Like refreshPlaylistAdapter, this path
                // starts only when the service is stopped or paused on another playlist.
                boolean canAutoPlay = audioService.isStopped()
                        || audioService.isPaused() && !isPlayingCurrentPlaylist();
                // Example of canAutoPlay: a service paused on this same list gives false, so
                // reopening the screen does not restart it. A stopped service gives true, and the
                // requested track, or track 0, starts.
                if (autoPlayTrack >= 0) {
                    // start playing this track
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // start playing the first track
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
            updateShuffleIndicator(Audio219508.this.getShuffleMode());
            updateRepeatIndicator(Audio219508.this.getRepeatMode());
        }

        // Only the flag is cleared. audioService keeps its last reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };
    //----------------------------------------------------------------------------------------------

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        // The cache service is told which file to use and which cache to load before the first
        // sync of this screen's rows.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceReference.get();
            cacheBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.requestLoad("Audio219508_cache.dat");
            syncCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // pendingCacheTask is dropped together with the binding.
            cacheBound = false;
            pendingCacheTask = null;
        }
    };
    //----------------------------------------------------------------------------------------------

    @Override
    protected boolean isDetailActivity() { return false; }
    //----------------------------------------------------------------------------------------------

    private String buildNowPlayingText(AudioItem audioItem) {
        // Builds "title (artist, album, year)" with empty parts left out, appends the uri for
        // remote items, and wraps the result in the listening_to string. Example: title T, artist
        // A, no album and year Y give "T (A, Y)". Without a title, the uri alone is used, and with
        // neither, listening_to gets an empty argument.
        String nowPlayingText = "";

        if (audioItem != null) {
            String title = audioItem.title;

            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);

                // format as "title (artist, album, year)", leaving out whatever is missing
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

                boolean haveFileName = audioItem.isRemote();
                if (haveFileName) {
                    // The title is non-empty on this path, so a space always separates it from the
                    // uri.
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }

                nowPlayingText = title;
            } else {
                // we don't have a title, but we might have a file name
                String fileName = audioItem.uri;
                if (fileName != null && fileName.length() > 0) {
                    nowPlayingText = audioItem.uri;
                }
            }
        }

        nowPlayingText = getString(R.string.listening_to, nowPlayingText);

        return nowPlayingText;
    }
    //----------------------------------------------------------------------------------------------

    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's scroll view. It is saved while the dialog is showing and
     * applied by onPrepareDialog after layout.
     */
    int trackInfoScrollY;

    /**
     * Texts shown in the info dialog. They are saved across recreation, and a null or empty value
     * hides that section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose metadata is being fetched. It is non-null from the context menu choice until the
     * lookup finishes or is cancelled, and it is saved as a parcelable so the wait dialog can
     * continue after recreation.
     */
    AudioItem pendingTrackItem;

    /**
     * The running metadata lookup. It is cancelled when the wait dialog is cancelled and in
     * onDestroy.
     */
    TrackInfoTask metadataTask;
    /**
     * Uri of a stream whose metadata could not be read. It is volatile so that a write from
     * another thread is seen here. Lookups for this uri skip the network fetch.
     */
    volatile String lastBadHtml;


    /**
     * True while the info dialog is open. Its OK button or a cancel clears it.
     */
    boolean showingTrackInfo;

    /**
     * Cancels the metadata lookup and drops the service reference before the superclass tears the
     * activity down.
     */
    @Override
    protected void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        pendingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }
    //----------------------------------------------------------------------------------------------

    /**
     * Ends the track info lookup.
     */
    void endTrackInfoLookup() {
        // Clears both lookup fields, so onSaveInstanceState no longer saves the item.
        metadataTask = null;
        pendingTrackItem = null;
    }

    /**
     * Turns the track info texts that are not set into empty ones.
     */
    void fillEmptyTrackInfoTexts() {
        trackInfoTitle = (trackInfoTitle != null ? trackInfoTitle : "");
        trackInfoArtist = (trackInfoArtist != null ? trackInfoArtist : "");
        trackInfoAlbum = (trackInfoAlbum != null ? trackInfoAlbum : "");
        trackInfoYear = (trackInfoYear != null ? trackInfoYear : "");
        trackInfoShoutcast = (trackInfoShoutcast != null ? trackInfoShoutcast : "");
        trackInfoDescription = (trackInfoDescription != null ? trackInfoDescription : "");
    }

    /**
     * Opens the track info dialog at its top.
     */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * Handles live-stream results. It clears the lookup fields at once, then posts the dialog work
     * so it runs after the current callback returns: the wait dialog is removed and the info
     * dialog is filled from the stream result. Artist, album and year are cleared, so those
     * sections stay hidden.
     */
    void fetchTrackInfo(final AudioItem item, final TrackResult result) {
        metadataTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // A null result, or the shared TrackResult.empty() instance compared by
                    // reference, shows only the item title and no stream block.
                    if (result == null || result == TrackResult.empty()) {
                        // network issue or bad html
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // we got some basic shoutcast data
                        String newLine = System.getProperty("line.separator");
                        // A song title adds two line breaks and the song below the item title, for
                        // example "Station", a blank line, then "Song".
                        trackInfoTitle = (result.getSongTitle().length() > 0 ?
                                (item.title + newLine + newLine + result.getSongTitle()) : item.title);
                        // A non-zero status is shown as online, zero as offline.
                        trackInfoShoutcast = getString(result.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline);
                        // Each stream line (status, current and unique listeners, peak, maximum
                        // and bitrate) is joined with the platform line separator.
                        trackInfoShoutcast +=  newLine;
                        trackInfoShoutcast += getString(R.string.metadata_current_listeners,
                                result.currentListeners, result.uniqueListeners);
                        trackInfoShoutcast += newLine;
                        trackInfoShoutcast += getString(R.string.metadata_peak_listeners, result.peakListeners);
                        trackInfoShoutcast +=  newLine;
                        trackInfoShoutcast += getString(R.string.metadata_max_listeners, result.maxListeners);
                        trackInfoShoutcast +=  newLine;
                        trackInfoShoutcast += getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }
    //----------------------------------------------------------------------------------------------

    private void requestWriteSettingsPermission(int requestCode, final int trackIndex) {

        // Remembers the request, then asks whether to open the system write-settings screen for
        // this package. OK opens it for a result handled in onActivityResult. Any other button, or
        // a cancel, clears the pending request.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);

        showConfirmDialog(
                message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.galrotia.lagupramukalengkap"));
                                startActivityForResult(intent, ACTIVITY_REQ_WRITE_SETTINGS);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                            default: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface di) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }
    //----------------------------------------------------------------------------------------------
    private void requestSetSoundPermission(int requestCode, final int trackIndex) {
        // Checks the storage permission. If it is already granted, the sound is set at once and
        // the request is cleared. Otherwise the request goes to the system, preceded by a confirm
        // dialog when a rationale should be shown, and the answer arrives in
        // onRequestPermissionsResult with the sound constant as its request code.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show dialog to give user a chance to bail out
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch(which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // pendingRequestCode is read when the button is pressed.
                                        // It equals the requestCode given above unless another
                                        // request has replaced it in the meantime.
                                        ActivityCompat.requestPermissions(Audio219508.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                    }
                                    default: {
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface di) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission has already been granted

            switch (requestCode) {
                case CONTEXT_MENU_RINGTONE: {
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case CONTEXT_MENU_NOTIFICATION_SOUND: {
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case CONTEXT_MENU_ALARM_SOUND: {
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }
    //----------------------------------------------------------------------------------------------

    private String getSoundTypeName(int type) {
        // Maps a RingtoneManager sound type to its display name for the error toasts. Any other
        // type throws IllegalArgumentException.
        int resId = 0;

        switch (type) {
            case RingtoneManager.TYPE_ALARM: {
                resId = R.string.alarm_sound;
                break;
            }
            case RingtoneManager.TYPE_RINGTONE: {
                resId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                resId = R.string.notification_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }

        return getString(resId);
    }
    //----------------------------------------------------------------------------------------------

    private void setAsSound(int trackIndex, int type) {

        // Checks, in order, that external storage is mounted, that the track is valid, that it is
        // not a live stream, and that a phone exists when a ringtone is requested. Each failed
        // check shows its own toast. SetRingtoneService makes the actual change, and its answer
        // arrives at SetRingtoneReceiver.
        boolean isMounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (!isMounted) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem audioItem = (playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null);

            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    return;
                }

                if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.galrotia.lagupramukalengkap.SetRingtoneService.AUDIO_ITEM", audioItem);
                intent.putExtra("com.galrotia.lagupramukalengkap.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.galrotia.lagupramukalengkap.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }
    //----------------------------------------------------------------------------------------------

    private boolean canWriteSettings() {

        // Below Android M no runtime check applies, so true is returned. From M on,
        // Settings.System.canWrite decides.
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }
    //----------------------------------------------------------------------------------------------

    private boolean hasTelephony() {
        // Only a reported PHONE_TYPE_NONE counts as no telephony.
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // without a telephony manager we assume there is a phone
        return (telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }
    //----------------------------------------------------------------------------------------------

    protected RecyclerView playlistView;
    /**
     * Kept so that refreshPlaylistAdapter and savePlaylistState can restore and read the scroll
     * position.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item. It is null until onCreateOptionsMenu finds it, and it stays null when
     * the action is removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh spinner was requested before the menu existed. onCreateOptionsMenu starts
     * the spinner at that point.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh action is offered. It is set for expandable lists and restored from
     * saved state.
     */
    private boolean needRefreshAction;
    private boolean activityPaused;

    /**
     * Expanding the action view shows refresh progress. Without the menu item, the request is
     * remembered for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }
    //----------------------------------------------------------------------------------------------

    private void stopRefreshAnimation() {
        // Also clears a remembered request, so a later menu creation does not start the spinner.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }
    //----------------------------------------------------------------------------------------------

    private void refreshPlaylistAdapter() {
        // Binds the list to the adapter, creating the adapter on first use, scrolls to the saved
        // row, then handles auto-play. With no service yet, the auto-play flags stay set for
        // onServiceConnected.
        if (playlistView == null) {
            return;
        }

        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(
                    new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio219508));
        } else {
            PlaylistAdapter adapter =
                    (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (this.playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // Same rule as in onServiceConnected: start only when the service is stopped, or
                // when it is paused on another list.
                boolean isCurrentPlaylist = this.playlist.isSameAs(audioService.getPlaylist());

                // start playing if the audio service is stopped, or if it's paused on another playlist
                if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
                    playTrack(autoPlayTrack);
                }
                // autoPlayTrack is used up even when the service was busy, so that track is not
                // started later.
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }

                boolean isCurrentPlaylist = this.playlist.isSameAs(audioService.getPlaylist());

                // start playing if the audio service is stopped, or if it's paused on another playlist
                if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
                    playTrack(0);
                }
            }
            // Cleared after either branch, so onServiceConnected does not auto-play a second time.
            autoPlayPending = false;
        }
    }
    //----------------------------------------------------------------------------------------------

    private void savePlaylist() {
        // The manager saves whatever its current playlist is, so this list is set there first. The
        // PLAYLIST_SAVED answer is ignored.
        Intent intent = new Intent("com.galrotia.lagupramukalengkap.Audio219508.PlaylistManager.action.SAVE", null,
                Audio219508.this, Audio219508_PlaylistManager.class);

        intent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILENAME", "Audio219508_playlist.json");

        Audio219508_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    //----------------------------------------------------------------------------------------------

    private void updatePlayerUi() {
        // Found again on each call, because onStop sets it to null.
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null) {
            // The seek bar is live only while the service plays this list. In that case it takes
            // its max and position from the service, shows a title if none is shown yet, sets the
            // total time, starts the one-second progress loop while playing, and installs a
            // listener that seeks on user drags. Otherwise everything resets to 0:00 and no_track.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // update seek and current time to match where playback is
                    int currentPosition = audioService.getPosition();

                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    // set our total time
                    int totalTime = audioService.getDuration();
                    setTotalTime(totalTime != -1 ? TimeFormatter.format(totalTime) : "0:00");

                    // update once a second if we're playing
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // set the seekbar thumb to the beginning
                    seekBar.setProgress(0);
                }

                // A new listener replaces the previous one on every call. Drags move the playback
                // position only while the service is on this list.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                if (fromUser) {
                                    if (audioService != null) {
                                        if (isPlayingCurrentPlaylist()) {
                                            audioService.seekTo(progress);
                                        }
                                        setCurrentTime(TimeFormatter.format(progress));
                                    }
                                }
                            }
                        }
                );

                updatePlayButtons(audioService.isPlaying());
            } else {
                // the current track is not in this playlist
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    //----------------------------------------------------------------------------------------------

    private void stopBlinking() {
        // Needs the time view to have been looked up. Visibility is restored because the blink may
        // have stopped on its hidden phase.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    //----------------------------------------------------------------------------------------------

    private boolean isDifferentFromLastBad(String uri) {
        // Returns false for a null uri, so such items never take the network fetch path.
        return (uri != null && !uri.equals(lastBadHtml));
    }
    //----------------------------------------------------------------------------------------------

    @Override
    protected void onStart() {
        // Binds the audio service once per start, binds the cache service, registers three local
        // receivers for the service, ringtone and playlist manager broadcasts, and then brings the
        // player UI up to date. onStop undoes each of these steps.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // connect to the audio service
        if (!serviceBound) {
            if (!serviceBindRequested) {
                serviceBindRequested = true;
                Intent intent =
                        new Intent(
                                "com.galrotia.lagupramukalengkap.audio.action.START", null, this, AudioService.class);

                intent.putExtra("com.galrotia.lagupramukalengkap.extra.PLAYER_TYPE", 0);
                // BIND_AUTO_CREATE creates the service if needed. The START action and player type
                // 0 travel with the binding intent.
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }

        // Bind to the track cache; cacheServiceConnection loads this screen's cache and syncs the
        // list
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }


        if (audioServiceReceiver == null) {
            IntentFilter servicePlayerFilter =
                    new IntentFilter(
                            "com.galrotia.lagupramukalengkap.broadcast.STATE_CHANGED");
            servicePlayerFilter.addAction("com.galrotia.lagupramukalengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
            servicePlayerFilter.addAction("com.galrotia.lagupramukalengkap.broadcast.POSITION_CHANGED");
            servicePlayerFilter.addAction("com.galrotia.lagupramukalengkap.broadcast.TRACK_CHANGED");
            servicePlayerFilter.addAction("com.galrotia.lagupramukalengkap.broadcast.ERROR");
            servicePlayerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                // LocalBroadcastManager delivers only broadcasts sent within this app's process.
                localBroadcastManager.registerReceiver(audioServiceReceiver, servicePlayerFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneServiceFilter =
                    new IntentFilter(
                            "com.galrotia.lagupramukalengkap.SetRingtoneService.RINGTONE_SET");
            setRingtoneServiceFilter.addAction("com.galrotia.lagupramukalengkap.SetRingtoneService.ERROR");
            setRingtoneServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneServiceFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter =
                    new IntentFilter(
                            "com.galrotia.lagupramukalengkap.Audio219508.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.galrotia.lagupramukalengkap.Audio219508.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.galrotia.lagupramukalengkap.Audio219508.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.galrotia.lagupramukalengkap.Audio219508.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.galrotia.lagupramukalengkap.Audio219508.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }

        // make sure the seekbar is up to date
        updatePlayerUi();
    }
    //----------------------------------------------------------------------------------------------

    @Override
    protected void onStop() {
        // Saves an expandable list unless the manager is already saving, cancels the cache sync,
        // unbinds both services and unregisters the receivers. It also forgets cached views so
        // they are looked up again after a restart.
        super.onStop();

        if (playlistExpandable && !Audio219508_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            // serviceBindRequested is reset together with the binding, so the next onStart binds
            // again.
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

        // invalidate items that we'll need to find again when we come back in
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();

    }
    //----------------------------------------------------------------------------------------------

    @Override
    protected void onResume() {
        super.onResume();
    }
    //----------------------------------------------------------------------------------------------

    @Override
    protected void onRestart() {
        // Applies to expandable lists only. A list still in the EXPANDED state is expanded again,
        // a SAVED one is reloaded with the one-day age limit, and any other status starts nothing.
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus playlistStatus = Audio219508_PlaylistManager.getStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED) {
                requestPlaylistExpand();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(DEFAULT_PLAYLIST_MAX_AGE);
            }
        }
    }
    //----------------------------------------------------------------------------------------------

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }
    //----------------------------------------------------------------------------------------------

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }
    //----------------------------------------------------------------------------------------------

    @Override
    protected boolean isToolbarEnabled() { return true; }
    //----------------------------------------------------------------------------------------------

    @Override
    protected void onUserLeaveHint() {
    }
    //----------------------------------------------------------------------------------------------

    @Override
    protected void setContentView() { setContentView(R.layout.audio_main); }
    //----------------------------------------------------------------------------------------------

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Runs on return from the write-settings screen. If writing is now allowed and a sound
        // request is waiting, the request continues with the storage permission; otherwise it is
        // dropped. Every result also reaches the superclass.
        switch (requestCode) {
            case ACTIVITY_REQ_WRITE_SETTINGS: {
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        requestSetSoundPermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }
    //----------------------------------------------------------------------------------------------

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int toolbarTextColor) {
        // -1 means the swatch provided no background color. The control bar keeps its background
        // and only the tint is reapplied.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;

            LinearLayout musicControlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        // The swatch's text color becomes the new tint for the controls.
        applyToolbarTheme(toolbarTextColor);
    }
    //----------------------------------------------------------------------------------------------

    private void applyToolbarTheme(int overrideColor) {
        // -1 means "take the tint from the toolbar theme": its text color, which contrasts with its
        // background. Any other value is used as the tint directly.
        if (overrideColor == -1) {
            // The toolbar theme's text color becomes the tint. With no toolbar theme, the current
            // tint is kept.
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                tintColor = ThemeUtils.getTextColor(ThemeUtils.obtainStyle(this, toolbarTheme));
            }
        } else {
            tintColor = overrideColor;
        }

        // derive the active tint color from the inactive tint color. We set this to the
        // tintColor first to provide a fallback if a custom style is used.
        activeTintColor = tintColor;
        // activeTintColor starts equal to the tint and is replaced by the toolbar theme's dimmed
        // (secondary) text color only when a toolbar theme exists.
        final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            // The secondary text color is derived from the theme style and the tint, and it goes
            // to the shuffle and repeat indicators below.
            final int blended = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainStyle(this, toolbarTheme), tintColor);
            activeTintColor = blended;
        }

        // buttons for play and pause
        ImageView playButton = (ImageView)findViewById(R.id.play);
        // Play, pause, prev, next, the title and both time labels use tintColor. The indicators
        // use activeTintColor until updateShuffleIndicator and updateRepeatIndicator choose a
        // color for each mode.
        if (playButton != null) {
            playButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        // top text
        TextView trackTitleTextView = (TextView)findViewById(R.id.track_title);
        if (trackTitleTextView != null) {
            trackTitleTextView.setTextColor(tintColor);
        }
        TextView currentTimeTextView = (TextView)findViewById(R.id.time_current);
        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(tintColor);
        }
        // previous, next buttons
        ImageView prevButton = (ImageView)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        // shuffle indicator
        ImageView shuffleView =
                (ImageView)findViewById(R.id.indicator_shuffle);

        if (shuffleView != null) {
            shuffleView.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
        }

        // repeat indicator
        ImageView repeatView =
                (ImageView)findViewById(R.id.indicator_repeat);

        if (repeatView != null) {
            repeatView.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
        }

        // bottom text
        TextView totalTimeTextView = (TextView)findViewById(R.id.time_total);
        if (totalTimeTextView != null) {
            totalTimeTextView.setTextColor(tintColor);
        }
    }
    //----------------------------------------------------------------------------------------------

    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Both ringtone results are received and accepted without any visible change on this
         * screen.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.galrotia.lagupramukalengkap.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // ringtone successfully set
            } else if ("com.galrotia.lagupramukalengkap.SetRingtoneService.ERROR".equals(action)) {
                // error message
            }
        }
    }
}
