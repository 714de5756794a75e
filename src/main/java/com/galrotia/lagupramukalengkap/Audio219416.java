/*
 * Shows one fixed audio playlist as a scrolling list with play, pause, seek, previous, next,
 * shuffle and repeat controls, while a bound AudioService does the actual playback and a bound
 * AudioCacheService tracks each track's download and playing state. onStart binds both services
 * and registers three local broadcast receivers; onStop saves an expandable playlist, cancels the
 * cache sync, unbinds whichever services are bound and unregisters the receivers. The playlist is
 * either built directly from resource arrays or loaded and expanded by
 * Audio219416_PlaylistManager, which passes the result back through a shared static slot plus a
 * broadcast that PlaylistManagerReceiver handles. Service state reaches the screen through
 * AudioServiceReceiver broadcasts and a once-a-second progress runnable. Row context menus set a
 * track as ringtone, notification or alarm sound after the needed permissions, share it, manage
 * its cache entry, or show its tags in a dialog that background metadata tasks fill in.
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
 * Implements PlaylistAdapter's row click and context menu callbacks so the adapter routes taps and
 * long presses back here, and is itself the click listener for the player control buttons wired in
 * onCreate.
 */
public class Audio219416 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Static, so it is shared by every instance; isParentReachable asks it whether the parent
     * screen named "material" can be reached.
     */
    private static AndromoActivity.ParentActivityChecker parentChecker = new AndromoActivity.ParentActivityChecker();

    // The content theme color or -1 to get it from resources
    int themeColor = -1;
    /**
     * Set by onToolbarSwatchReady when a toolbar colour arrives, and used as the background of the
     * music controls bar.
     */
    private int toolbarColor;
    private LocalBroadcastManager broadcastManager;
    private String statusText;
    /**
     * Null until playerConnection connects and set back to null in onDestroy; every use in this
     * class checks for null or sits behind isPlayingThisPlaylist, which does.
     */
    private AudioService audioService;
    /**
     * Track whose info is being fetched for the progress dialog; onPrepareDialog reads it and it
     * is cleared when the result arrives, the task fails or the dialog is cancelled. It is written
     * to the saved state, so a rotation can pick the request up again.
     */
    AudioItem pendingTrackItem;
    /**
     * Metadata task currently running for pendingTrackItem; cancelled when the progress dialog is
     * cancelled or the activity is destroyed.
     */
    TrackInfoTask pendingTask;
    private CacheSyncTask cacheSyncTask;
    /**
     * Sound type awaiting a permission answer: 1 ringtone, 2 notification, 3 alarm, or -1 for
     * none. The same number is passed as the permission request code, so
     * onRequestPermissionsResult can map it back.
     */
    private int pendingPermissionType = -1;
    /**
     * Playlist row the pending sound type applies to, or -1; it is read when the permission result
     * or settings screen result comes back.
     */
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Replaced by applyThemeColors, which onCreate calls, and again when onToolbarSwatchReady
     * supplies an accent colour.
     */
    private int activeIconColor = -536870913;
    private int inactiveIconColor = -536870913;
    /**
     * serviceBound becomes true only in onServiceConnected; serviceBinding marks a bindService
     * call already in flight so onStart does not bind a second time before the connection arrives.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    private boolean blinkVisible = false;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private AudioCacheService cacheService;
    private ProgressTracker pendingCallback;
    private boolean cacheBound;
    private final Handler uiHandler = new Handler();
    private int displayRotation = -1;
    /**
     * Row index from the launching intent's "AutoPlayTrack" extra, or -1; it is consumed at most
     * once, either in onServiceConnected or in refreshList, whichever sees both a playlist and a
     * service first.
     */
    private int autoPlayTrack = -1;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private MenuItem refreshMenuItem;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;

    /**
     * The trackInfo fields hold the text shown in the track info dialog (id 2); they are filled
     * before showDialog(2) and survive rotation through onSaveInstanceState and onCreate.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    private View trackInfoView;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Last string recorded by the live stream metadata error callback, compared against a track
     * uri by isNewHtml; volatile so a write made on one thread is visible to reads on another.
     */
    volatile String lastFetchedHtml;

    /**
     * autoPlayPending asks for the first row to be played once playlist and service are both
     * ready; the three flags after it are saved and restored with the instance state.
     */
    private boolean autoPlayPending;
    private boolean retainingConfig;
    private boolean playlistExpandable;
    private boolean progressStartPending;
    private boolean refreshNeeded;
    /**
     * Evaluates to "audio_event".
     */
    private static String getEventName() { return "Audio".toLowerCase() + "_event"; }

    /**
     * Receives the AudioService instance, then reconciles the screen's playlist with the one the
     * service holds and performs any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The service comes from the binder's serviceReference, so audioService can still be null
            // here. Every use below checks for that.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            updateControls();

            // Start blinker if service is paused
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null)
                    blinker.start();
            }
            // If we have a new list, use it. Otherwise, save what we have
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service holding no list, or an empty one, simply takes this screen's playlist
                // without starting playback.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Save playlist to the audio service instance
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // When isSameAs reports the service already holds this list, the screen
                    // switches to the service's own instance, so both work on one object and the
                    // adapter shows the service's current index and state.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Check if a track should be auto-played
                boolean serviceIdle = audioService.isStopped() ||
                        (audioService.isPaused() && !isPlayingThisPlaylist());
                // An explicit AutoPlayTrack index wins over autoPlayPending. Playback starts only
                // when the service is stopped, or paused on another playlist, so a track of this
                // list that is playing or paused is not restarted. Both flags are cleared either
                // way. Example: launched with AutoPlayTrack 3 while the service is stopped, row 3
                // starts playing.
                if (autoPlayTrack >= 0) {
                    if (serviceIdle) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (serviceIdle) {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }
            // Icons reflect the modes stored in preferences, not what the service reports.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is reset; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // Order matters here: the cache file is selected, this screen's cache data is
            // requested, and only then syncCache reconciles the list rows with it.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            cacheService.switchFile("audio_cache.dat");
            cacheService.requestLoad("Audio219416_cache.dat");
            syncCache();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName className) {
            // pendingCallback is dropped along with the binding.
            cacheBound = false;
            pendingCallback = null;
        }
    };

    /**
     * Makes the elapsed time flash while playback is paused: started on the Paused state and
     * stopped through stopBlinking.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            // Each run flips visibility. blinkVisible starts false, so the first run hides the
            // time and the second shows it again.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? TextView.VISIBLE : TextView.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and elapsed time and reposts itself after 1000 ms only while the
     * service reports playing, so the loop ends by itself on pause or stop and updateControls has
     * to start it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null && audioService != null) {
                    int time = audioService.getPosition();
                    // A position of -1 means the service has none; the label then shows "0:00".
                    if (time != -1) {
                        seekBar.setProgress(time);
                        setCurrentTime(TimeFormatter.format(time));
                    } else {
                        seekBar.setProgress(time);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Builds the share text for a track. Example: title "Song", empty album, artist "Band", year
     * "1999" gives "Song (Band, 1999)"; a remote item adds a space and its uri. With no title the
     * uri alone is used. The result is always passed through the listening_to format string, even
     * when it is empty.
     */
    private String buildNowPlayingText(AudioItem item) {
        String shareText = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                // A field counts as present only when non-null and non-empty; the parenthesis is
                // opened only if at least one is present.
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    shareText = title + " (";
                    if (hasAlbum) {
                        shareText += album;
                        if (hasArtist)
                            shareText += ", " + artist;
                        if (hasYear)
                            shareText += ", " + year;
                    } else if (hasArtist) {
                        shareText += artist;
                        if (hasYear)
                            shareText += ", " + year;
                    } else if (hasYear) {
                        shareText += year;
                    }
                    shareText = shareText + ")";
                } else {
                    shareText = title;
                }
                // Remote items carry their uri so the recipient can reach the stream or file.
                if (item.isRemote())
                    shareText = ((shareText.length() > 0) ? shareText + " " : shareText) + item.uri;
            } else {
                title = item.uri;
                if (title != null && title.length() > 0)
                    shareText = item.uri;
            }
        }

        // Wraps the text even when nothing was found, so an item of null yields the format applied
        // to an empty string.
        shareText = getString(R.string.listening_to, shareText);

        return shareText;
    }

    /**
     * Updates this screen's controls from AudioService broadcasts delivered through the local
     * broadcast manager.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts about another screen's playlist would otherwise overwrite this screen's
            // title, buttons and seek bar.
            if (!isPlayingThisPlaylist())
                return;  // Not our event

            if ("com.galrotia.lagupramukalengkap.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must hold the exact name of a PlaybackState constant; valueOf
                // throws on a null or unknown name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(intent.getStringExtra("com.galrotia.lagupramukalengkap.extra.STATE"));
                intent.getIntExtra("com.galrotia.lagupramukalengkap.extra.PLAYER_TYPE", 0);
                // Preparing resets the bar and shows the new title, Playing redraws everything,
                // Paused starts the blinking time, and Stopped zeroes the bar and blanks the
                // title.
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                            blinker.start();
                        break;
                    case Stopped:
                        // onStop drops the cached seek bar, so it may need looking up again here.
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is blanked only when it shows something other than the
                        // no_track text, so that placeholder stays visible.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }
                // Every state change redraws the rows and reruns syncCache, so each row's PLAYING,
                // STREAMING or PAUSED cache state follows the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                syncCache();
            } else if ("com.galrotia.lagupramukalengkap.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates only move the bar and time label; the return skips the row
                // refresh that state changes trigger.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.galrotia.lagupramukalengkap.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                return;
            } else if ("com.galrotia.lagupramukalengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.galrotia.lagupramukalengkap.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder. Non-empty text arriving while the
                // service is stopped is shown as blank instead, unless the title currently shows
                // that placeholder.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        // Not playing, make the message disappear
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.galrotia.lagupramukalengkap.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.galrotia.lagupramukalengkap.broadcast.ERROR".equals(action)) {
                // Errors replace the track title; a missing message leaves the title unchanged.
                String errorMessage = intent.getStringExtra("com.galrotia.lagupramukalengkap.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Validates the request and hands the item, the playlist folder and the RingtoneManager type
     * to SetRingtoneService, which does the actual work. Each failed check shows its own toast: no
     * mounted external storage, no playlist, bad index, a live stream, or a ringtone on a device
     * without telephony.
     */
    private void applySoundAs(int index, int type) {
        // Get the audio item
        String state = Environment.getExternalStorageState();
        // getTypeLabel throws for anything other than the three RingtoneManager types, so callers
        // pass only those.
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
        } else if (playlist != null) {
            AudioItem item = null;

            if (playlist.isValidIndex(index)) {
                item = playlist.getItem(index);
            }

            if (item != null) {
                // Live streams have no finite file, so they cannot be used as a sound.
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
                } else if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    // The item is put in the intent as an extra, so AudioItem must be parcelable
                    // or serializable for this to work.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.galrotia.lagupramukalengkap.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.galrotia.lagupramukalengkap.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.galrotia.lagupramukalengkap.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies a shuffle mode to the screen's playlist, the service's playlist, the shuffle icon
     * and the stored preference, then shows msg if it is non-empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        // The service list gets the same mode but is shuffled separately only when there is no
        // screen playlist or matches reports the two differ, so a shared list is not shuffled
        // twice.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.matches(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(mode);

        // Stored under PLAYLIST_MODE, which getShuffleMode reads before anything else; commit
        // writes synchronously, so the next read already sees it.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0)
            showToast(msg);
    }

    /**
     * Named preferences holding the shuffle and repeat modes, separate from the activity's own
     * getPreferences file that holds the list position and current track.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.galrotia.lagupramukalengkap.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored name, defaulting to SEQUENTIAL, decides the mode; the fallback chain runs only
     * when getPrefs returns null. valueOf throws if the stored string is not a ShuffleMode name.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(name);
        }
        // Fallback order: the screen's playlist, then the service, then SEQUENTIAL.
        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Same lookup as getShuffleMode but under REPEAT_MODE, defaulting to OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(name);
        }
        if (mode == null) {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Tints the shuffle button with the active colour for SHUFFLE and the inactive colour
     * otherwise; nothing happens if the layout has no such button.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button == null)
            return;
        switch (mode) {
            case SEQUENTIAL:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                break;
            // SHUFFLE keeps whatever drawable is set and changes only the tint.
            case SHUFFLE:
                button.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * Unlike shuffle, the service receives the mode through its own setRepeatMode rather than
     * through its playlist object; the icon, the REPEAT_MODE preference and the optional toast
     * follow.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        // A missing service or playlist is skipped; the preference is still written, so the mode
        // applies once they exist.
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0)
            showToast(msg);
    }

    /**
     * ONE_TRACK swaps in the repeat-one drawable; ALL_TRACKS and ONE_TRACK are tinted active, OFF
     * and anything else inactive.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view == null)
            return;
        switch (mode) {
            case OFF:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                view.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                view.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * Before Android M there is no runtime check for writing system settings, so the answer is
     * true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Devices whose telephony reports PHONE_TYPE_NONE, such as Wi-Fi-only tablets, cannot take a
     * ringtone.
     */
    private boolean isPhoneCapable() {
        TelephonyManager tel = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return tel == null || tel.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The same listener receives both OK and Cancel, so it tells them apart by the button id; the
     * cancel listener covers back presses and touches outside.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Remembers the pending sound request, then asks the user to allow writing system settings. OK
     * opens the system screen for this package with request code 50, and onActivityResult resumes
     * through requestSoundAs; any other answer clears the pending values.
     */
    private void requestWriteSettingsFor(final int type, final int trackIndex) {
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int i) {
                // Only BUTTON_POSITIVE proceeds; the negative button reaches the default branch.
                switch (i) {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.galrotia.lagupramukalengkap"));
                        startActivityForResult(intent, 50);
                    }
                    break;
                    default:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Runs the sound request once WRITE_EXTERNAL_STORAGE is granted, asking for it when it is not.
     * The type 1, 2 or 3 doubles as the permission request code, and the pending fields are set
     * first because onRequestPermissionsResult reads pendingTrackIndex.
     */
    private void requestSoundAs(final int type, final int trackIndex) {
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;
        // When permission is missing, a rationale dialog is shown first only if the platform says
        // one should be; otherwise the request goes straight out.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio219416.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Type 1 maps to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM; any other
            // value does nothing.
            switch (type) {
                case 1:
                    applySoundAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    applySoundAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    applySoundAs(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    // Utility method to show a toast if the message is not null or empty
    private void showToast(String message) {
        // One Toast instance is created lazily and reused, with only its text changed between
        // shows.
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Chooses the active and inactive icon colours and applies them to the player controls. -1
     * means no colour was supplied, so the toolbar_theme text colour is used when the theme
     * attribute resolves.
     */
    private void applyThemeColors(int contentThemeColor) {
        if (contentThemeColor == -1) {  // Check to see if a color was provided, else use default from style's toolbar_theme
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                activeIconColor = ThemeUtils.getTextColor(ThemeUtils.obtainStyle(this, themeResId));
            }
        } else {
            activeIconColor = contentThemeColor;
        }

        // The inactive color is derived from the active one
        inactiveIconColor = activeIconColor;
        // A resource id of 0 means the attribute did not resolve; the inactive colour then stays
        // equal to the active one.
        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            Context themedContext = ThemeUtils.obtainStyle(this, themeResId);
            inactiveIconColor = ThemeUtils.getSecondaryTextColor(themedContext, activeIconColor);
        }

        // Update controls with active/inactive state colors
        ImageView imageView;
        // Play, pause, previous, next, title and time labels take the active colour; the shuffle
        // and repeat indicators take the inactive one here, and updateShuffleIcon and
        // updateRepeatIcon set their mode-based tint.
        imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        TextView textView;
        textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(activeIconColor);
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(activeIconColor);
        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(activeIconColor);
    }

    // True if the cache service has a local file at the given path
    private boolean cacheFileExists(String localPath) {
        // False for a missing cache service or an empty path. getFilePath maps the stored path to
        // the file checked.
        return cacheService != null && localPath != null && localPath.length() > 0
                && new File(cacheService.getFilePath(localPath)).exists();
    }

    /**
     * Reconciles the cache service's entries for every track with the files on disk and with what
     * the audio service is playing, off the main thread. The Boolean result says whether any entry
     * changed, and onPostExecute redraws the list only then.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by syncCache before execute; the background work reads the activity's playlist and
         * services through it.
         */
        Audio219416 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Set whenever an entry's flag or state is rewritten, so the list is redrawn once at
            // the end rather than per item.
            boolean changed = false;

            if (activity.playlist == null || activity.cacheService == null) {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }
            } else {
                // Both network policies are read once per run. fileExists below is false whenever
                // streaming is not allowed, so with streaming off every cached flag gets cleared.
                boolean allowStreaming = NetworkPolicy.isStreamingAllowed();
                boolean allowDownloading = NetworkPolicy.isDownloadingAllowed();
                // With a service present, playing state is mirrored into the cache as well; the
                // else branch only reconciles files.
                if (activity.audioService != null) {
                    boolean playlistInUse = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service holds another list, AudioItem.empty() is used as the
                    // current item, and isCurrentTrack is acted on only together with
                    // playlistInUse below.
                    AudioItem currentItem = playlistInUse ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // isCancelled is checked before every item, so a cancel from syncCache or
                    // onStop stops the loop between tracks.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String filename = item.uri;
                            boolean isCurrentTrack = item.matches(currentItem);
                            // Tracks the cache service does not know are skipped for the file
                            // checks but can still get a playing state below.
                            if (activity.cacheService.isAvailable(filename)) {
                                // Check for file in cache
                                CacheItem cacheItem = activity.cacheService.getItem(filename);
                                // A track flagged as cached whose file is gone, or cannot be used,
                                // loses the flag.
                                if (cacheItem.cached) {
                                    boolean fileExists = allowStreaming && activity.cacheFileExists(cacheItem.fileName);
                                    if (!fileExists) {
                                        activity.cacheService.setCachedFlag(filename, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED track not yet flagged is flagged when its file
                                    // exists; otherwise its state drops back to NONE so it can be
                                    // downloaded again.
                                    boolean fileExists = allowStreaming && activity.cacheFileExists(cacheItem.fileName);
                                    if (fileExists) {
                                        activity.cacheService.setCachedFlag(filename, true);
                                    } else {
                                        // Because the file does not exist, mark it not cached to enable downloading the file again
                                        activity.cacheService.setStatus(filename, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // The state is read from the entry fetched above.
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued tracks are started only when downloading is allowed, the
                                // item is downloadable and it is not a live stream.
                                if (allowDownloading && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable()) {
                                        if (!item.type.isLiveStream()) {
                                            activity.cacheService.download(item.uri);
                                        }
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // The audio service is not playing this track, clear its status
                                    if (!playlistInUse || !isCurrentTrack) {
                                        // A track still marked PLAYING or STREAMING that the
                                        // service is not playing is set to STOPPED.
                                        activity.cacheService.setStatus(filename, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // Set new state if audio service is playing the song
                            if (playlistInUse && isCurrentTrack) {
                                // The service's current track is marked STREAMING or PLAYING while
                                // playing, PAUSED while paused; a stopped service leaves it as it
                                // is.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(filename, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(filename, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(filename, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the cached flag and DOWNLOADED checks run.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String filename = item.uri;
                            if (activity.cacheService.isAvailable(filename)) {
                                // Check for file in cache
                                CacheItem cacheItem = activity.cacheService.getItem(filename);
                                if (cacheItem.cached) {
                                    boolean fileExists = allowStreaming && activity.cacheFileExists(cacheItem.fileName);
                                    if (!fileExists) {
                                        activity.cacheService.setCachedFlag(filename, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = allowStreaming && activity.cacheFileExists(cacheItem.fileName);
                                    if (fileExists) {
                                        activity.cacheService.setCachedFlag(filename, true);
                                    } else {
                                        // Because the file does not exist, mark it not cached to enable downloading the file again
                                        activity.cacheService.setStatus(filename, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            // Returned as an object because the task is raw-typed; onPostExecute casts it back.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {

        }

        /**
         * Runs on the main thread; the adapter is redrawn only when this run was not cancelled and
         * reported a change.
         */
        @Override
        protected final void onPostExecute(Object o) {
            Boolean changed = (Boolean)o;

            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Starts a CacheSyncTask that brings the cache states of the list up to date.
     */
    private void syncCache() {
        // Cancels the running sync so only the newest one updates the list; a new task is made
        // each time because an AsyncTask can execute only once.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        // activity must be set before execute, since doInBackground reads every field through it.
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * The text view is looked up once and kept; onStop does not clear this one.
     */
    private void setCurrentTime(final String time) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Makes row index current, hands the screen's playlist to the service and sends its play
     * action with TRACK_INDEX, binding first if needed. The item comes from the adapter, so
     * nothing is sent when the adapter has no item at that index or the service is not yet
     * connected.
     */
    private void playTrackAt(int index) {
        Intent intent;

        // The index is set even when the play request is not sent.
        if (playlist != null)
            playlist.setCurrentIndex(index);

        // recyclerView is set in onCreate and assumed non-null here.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            // The action and target class come from the service itself, so the intent reaches the
            // running service.
            intent = new Intent(audioService.getPlayAction(), null, Audio219416.this, audioService.getClass());
            intent.putExtra("com.galrotia.lagupramukalengkap.extra.TRACK_INDEX", index);
            startService(intent);

            // Clearing the cached title view makes updateControls treat the title as unset and
            // show the new track's now-playing text.
            trackTitleView = null;
            // The same play intent is reused for binding; onServiceConnected redraws the controls
            // when the binding arrives.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    /**
     * Redraws seek bar, times, title and play/pause buttons from the service when it plays this
     * playlist, and otherwise resets them to the idle state with the no_track title. The seek bar
     * is looked up on every call.
     */
    private void updateControls() {
        // Show progress bar and information for current track if playing
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        // Layouts without a seek bar skip the whole update, title included.
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                // With a track loaded, the bar's range is the duration and the position sets its
                // progress; without one the bar just sits at 0.
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // An existing title is kept unless it is unset or the no_track placeholder, so
                    // error text set from a broadcast stays visible.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());
                    int timeValue = audioService.getPosition();
                    String prettyTime = null;
                    if (timeValue != -1) {
                        seekBar.setProgress(timeValue);
                        prettyTime = TimeFormatter.format(timeValue);
                    } else {
                        seekBar.setProgress(0);
                        prettyTime = "0:00";
                    }
                    setCurrentTime(prettyTime);
                    // A duration of -1 shows as "0:00".
                    timeValue = audioService.getDuration();
                    prettyTime = null;
                    if (timeValue != -1)
                        prettyTime = TimeFormatter.format(timeValue);
                    else
                        prettyTime = "0:00";
                    setTotalTime(prettyTime);
                    // Restarts the once-a-second progress loop, which stops by itself when
                    // playback stops.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is replaced on each call. Only drags made by the user seek, and
                // only when the service plays this playlist; the time label follows the drag
                // either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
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
                // Buttons use the service's playing state, further filtered by
                // updatePlayPauseButtons.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Disable seekbar as it is not playing
                seekBar.setEnabled(false);
                // Resetting also stops the blinking time and redraws the rows.
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Exactly one of the play and pause buttons is visible. Pause shows only when isPlaying is
     * true and the service is playing this playlist; a service playing another screen's list
     * leaves the play button showing.
     */
    private void updatePlayPauseButtons(final boolean isPlaying) {
        boolean playing = isPlaying && isPlayingThisPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns the user-facing name used in the sound error toasts.
     */
    private String getTypeLabel(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
        // Any value other than the three RingtoneManager types ends here.
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    /**
     * statusText keeps the shown text; other methods compare it against the no_track placeholder,
     * and it is written to the saved state.
     */
    private void setTrackTitle(final String title) {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Request code 50 comes from requestWriteSettingsFor. The result code is ignored and the
     * permission is checked again directly, and the pending sound request resumes only when both
     * pending values are set.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    // requestSoundAs then handles the storage permission and clears the pending
                    // values.
                    if (pendingPermissionType != -1 && pendingTrackIndex != -1)
                        requestSoundAs(pendingPermissionType, pendingTrackIndex);
                } else {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1 to 3 are the sound types passed by requestSoundAs. An empty grantResults
     * array means the request was interrupted, and nothing is applied then.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // pendingTrackIndex, saved when the request was made, picks the track.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    applySoundAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    applySoundAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    applySoundAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The pending values are cleared for every request code, including ones passed to the
        // superclass.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Returns silently when the layout has no total time view.
     */
    private void setTotalTime(final String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
            if (totalTimeView == null)
                return;
        }

        totalTimeView.setText(time);
    }

    /**
     * Central check for whether service broadcasts and controls concern this screen: it needs both
     * a service and a playlist, and isSameAs must match the service's list.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Visibility is restored because the blinker may have stopped on its hidden phase. Nothing is
     * done while the time view has not been looked up yet.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(TextView.VISIBLE);
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio219416_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    /**
     * Class names read from the activity_000_classes string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Dialog 2 shows track info and keeps its inflated view in trackInfoView so onPrepareDialog
     * and onSaveInstanceState can reach it. Dialog 3 is the indeterminate progress shown while
     * tags are fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
            {
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // OK and cancel both clear showingTrackInfo, so a later rotation
                                // does not reopen the dialog.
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

            case 3:
            {
                // Cancelling stops the metadata task and calls removeDialog(3), so the next
                // showDialog(3) builds a fresh dialog.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // When no task is running, cancelling just closes the dialog.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
        }
        return super.onCreateDialog(id);
    }

    /**
     * Runs before each managed dialog is shown. For dialog 2 it fills the sections from the
     * trackInfo fields; for dialog 3 it starts the tag lookup for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
            {
                // Sections are filled only while showingTrackInfo is set.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String infoText = "";
                        // An empty title falls back to the track_has_no_title text.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            infoText = trackInfoTitle;
                        } else {
                            infoText = getString(R.string.track_has_no_title);
                        }
                        textView.setText(infoText);
                    }

                    // Artist, album, year, trackInfoShoutcast and description follow the same
                    // pattern: heading, divider and text are shown only when the value is
                    // non-empty and hidden otherwise.
                    View headerView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headerView != null)
                            headerView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null)
                            headerView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    headerView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headerView != null)
                            headerView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null)
                            headerView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    headerView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headerView != null)
                            headerView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null)
                            headerView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headerView != null)
                            headerView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null)
                            headerView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    headerView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headerView != null)
                            headerView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after layout; trackInfoScrollY comes
                            // from the saved state, so the reader's place survives rotation.
                            ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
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
                        if (headerView != null)
                            headerView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                }
                break;
            }
            case 3:
            {
                // The lookup starts here, each time dialog 3 is shown, rather than where
                // showDialog(3) is called.
                if (pendingTrackItem != null) {
                    AudioItem trackItem;
                    trackItem = pendingTrackItem;
                    if (trackItem.type.isLiveStream()) {
                        // A live stream is fetched only when isNewHtml says its uri differs from
                        // lastFetchedHtml; otherwise the dialog opens with TrackResult.empty().
                        if (isNewHtml(trackItem.uri)) {
                            pendingTrackItem = trackItem;
                            // On success the progress dialog is replaced by the info dialog
                            // through showTrackInfoDialog.
                            MetadataFetchTask.ResultListener callback = new MetadataFetchTask.ResultListener() {
                                @Override
                                public void onResult(TrackResult info) {
                                    pendingTask = null;
                                    pendingTrackItem = null;
                                    showTrackInfoDialog(trackItem, info);
                                }

                                @Override
                                public void onError(String html, int error) {
                                    // A page that could not be read (-1) or had no stats (-3) is
                                    // kept, so isNewHtml skips fetching it again.
                                    if (error == -1 || error == -3)
                                        lastFetchedHtml = html;
                                }
                            };
                            // The stream uri is the only argument; the callback receives either
                            // the parsed result or an error code.
                            pendingTask = new MetadataFetchTask(callback);
                            pendingTask.execute(new String[]{trackItem.uri});
                        } else {
                            showTrackInfoDialog(trackItem, TrackResult.empty());
                        }
                    } else {
                        // Files and assets are read for their tags instead of being fetched from a
                        // server.
                        pendingTrackItem = trackItem;
                        // Asset and file tasks share this callback.
                        TrackInfoCallback callback = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                pendingTask = null;
                                pendingTrackItem = null;
                                // The tags replace the progress dialog; a null info leaves
                                // artist, album and year blank.
                                removeDialog(3);
                                trackInfoTitle = trackItem.title;
                                trackInfoArtist = (info != null) ? info.artist : "";
                                trackInfoAlbum = (info != null) ? info.album : "";
                                trackInfoYear = (info != null) ? info.year : "";
                                trackInfoShoutcast = "";
                                trackInfoDescription = trackItem.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                            }
                        };
                        if (trackItem.isAsset()) {
                            // Asset track
                            pendingTask = new AssetMetadataTask(callback);
                            // Opening the asset can fail, for example when the path does not
                            // exist; the catch then shows the dialog with only title and
                            // description.
                            try {
                                String filePath = trackItem.uri;
                                // Asset path example: folder "songs" and uri "a.mp3" give
                                // "songs/a.mp3". A null or empty folder uses the uri as it is.
                                String assetFolder = (playlist != null) ? playlist.folder : null;
                                if (assetFolder == null || "".equals(assetFolder)) {
                                    // Use the filePath as-is without a subfolder
                                } else {
                                    filePath = assetFolder + "/" + filePath;
                                }
                                // The descriptor is handed to the task, which reads the tags in
                                // the background.
                                AssetFileDescriptor afd = getAssets().openFd(filePath);
                                pendingTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingTask = null;
                                pendingTrackItem = null;
                                // Removing the progress dialog and opening the fallback dialog are
                                // posted to uiHandler, so they run after the current dialog
                                // preparation returns.
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            showTrackInfoDialog(trackItem, null);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Internal storage
                            pendingTask = new FileMetadataTask(callback);
                            // Plain files are passed by their uri path.
                            pendingTask.execute(new String[]{trackItem.uri});
                        }
                    }
                } else {
                    // With nothing to fetch, the progress dialog is removed again.
                    if (uiHandler != null) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    /**
     * Shows the info dialog for a live stream. Results are copied into the trackInfo fields on the
     * main thread through uiHandler, and the progress dialog is removed first.
     */
    private void showTrackInfoDialog(final AudioItem item, final TrackResult info) {
        pendingTask = null;
        pendingTrackItem = null;
        // Captured before posting, since the runnable runs later.
        final String originalTitle = item.title;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // Compared by identity: the shared empty result and a null result both give
                    // the title-only dialog.
                    if (info != null && info != TrackResult.empty()) {
                        String title = originalTitle;
                        // The platform line separator splits the title block and the status lines.
                        String newline = System.getProperty("line.separator");
                        String streamTitle = info.getSongTitle();
                        String desc = "";
                        // The stream's song title is added under the track title after a blank
                        // line. Example: title "Radio" and song "Tune" give "Radio", an empty
                        // line, then "Tune".
                        if (streamTitle.length() > 0) {
                            title = title + newline + newline + streamTitle;
                        }
                        trackInfoTitle = title;
                        // Online or offline is chosen by a non-zero status, followed by current
                        // and unique listeners, peak, maximum and bitrate lines.
                        desc = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline
                                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline
                                + getString(R.string.metadata_peak_listeners, info.peakListeners) + newline
                                + getString(R.string.metadata_max_listeners, info.maxListeners) + newline
                                + getString(R.string.metadata_bitrate, info.bitrate);
                        trackInfoShoutcast = desc;
                    } else {
                        trackInfoTitle = originalTitle;
                        trackInfoShoutcast = "";
                    }
                    // Streams have no tag fields, so artist, album and year are cleared and their
                    // sections hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * True only for a non-null filename different from lastFetchedHtml. Example: with
     * lastFetchedHtml holding a track's uri, that same uri returns false and another returns true;
     * a null filename returns false.
     */
    private boolean isNewHtml(String filename) {
        boolean changed = false;

        if (filename != null) {
            if (!filename.equals(lastFetchedHtml)) {
                changed = true;
            }
        }

        return changed;
    }

    /**
     * Saves dialog state, fetch state, flags and the title so onCreate can rebuild the screen
     * after recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Stored as a Parcelable, which requires AudioItem to implement Parcelable.
        if (pendingTrackItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        savedInstanceState.putString("LastBad7Html", lastFetchedHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view just before saving.
        if (showingTrackInfo && trackInfoView != null) {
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
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressStartPending);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Restoring is done in onCreate, which reads the same keys.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Handles the control bar buttons; clicks arriving with a null view are ignored.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play:
                {
                    // Play does nothing until the service is bound. It hands this playlist to the
                    // service and plays its current index, or 0 when there is no playlist.
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null, Audio219416.this, audioService.getClass());
                        intent.putExtra("com.galrotia.lagupramukalengkap.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.galrotia.lagupramukalengkap.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        String eventName = getEventName();
                        String screenName = getActivityTitleForAnalytics();
                    }
                }
                break;
                case R.id.pause:
                {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, Audio219416.this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
                case R.id.stop:
                {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, Audio219416.this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
                case R.id.prev:
                {
                    // Previous and next are forwarded to the service only while it plays this
                    // playlist.
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getPrevAction(), null, Audio219416.this, audioService.getClass());
                        startService(intent);
                    } else {
                        // Otherwise only the list's own selection moves, which sets where the next
                        // press of play starts, since play sends getCurrentIndex.
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
                case R.id.next:
                {
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, Audio219416.this, audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.next(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
                case R.id.indicator_shuffle:
                {
                    // Toggles between SEQUENTIAL and SHUFFLE, based on the stored mode.
                    Playlist.ShuffleMode mode = getShuffleMode();
                    if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                }
                break;
                case R.id.indicator_repeat:
                {
                    Playlist.RepeatMode mode = getRepeatMode();
                    // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
                    // step.
                    switch (mode) {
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
                break;
            }
        }
    }

    /**
     * Creates or updates the adapter, restores the saved scroll position, and then performs any
     * pending auto-play in the same way onServiceConnected does.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once, with this activity as both row click and context menu
        // listener; later calls only swap its playlist.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio219416);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // listIndex is written by savePlaybackState, in the activity's own preferences file.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }

        if (playlist != null && audioService != null) {
            // Check if a track should be auto-played
            if (autoPlayTrack >= 0) {
                // Playback starts only when the service is stopped, or paused on another playlist;
                // the flags are cleared either way so auto-play runs once.
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                    playTrackAt(autoPlayTrack);
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }

    @Override
    public void onItemClick(int pos) {
        // Negative positions are ignored.
        if (pos < 0) {
            return;
        }
        playTrackAt(pos);
        String eventName = getEventName();
        String screenName = getActivityTitleForAnalytics();
    }

    /**
     * Each menu item's group id is its action and its item id is the row position;
     * onContextItemSelected decodes both. Groups 1 to 3 are the same numbers as the sound type
     * codes.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, final int position) {
        // Create the context menu here
        if (playlist != null && playlist.isValidIndex(position)) {
            // Add action menu items
            AudioItem item = playlist.getItem(position);
            // Without an item the generic header is used and the track info entry is left out.
            if (item != null) {
                // Add the track title
                menu.setHeaderTitle(item.title);
                // Add menu action to show the details
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry appears only on devices with telephony.
            if (ringtoneEnabled && isPhoneCapable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Decodes a context menu choice into an action on one row. Groups 11 to 19 cover download,
     * play, pause, stop, progress reset and cache deletion requests.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackPosition = item.getItemId();
        // The item id carries the track position. -1 marks items not created by onCreateContextMenu.
        if (trackPosition == -1) {
            return super.onContextItemSelected(item);
        }
        // The group id selects the action.
        int groupId = item.getGroupId();
        Intent intent = null;
        switch (groupId) {
            case 6:
                // Show track info
                if (playlist != null) {
                    // Setting pendingTrackItem before showDialog(3) lets onPrepareDialog start the
                    // matching lookup.
                    AudioItem trackItem = playlist.getItem(trackPosition);
                    if (trackItem != null) {
                        trackItem.type.isLiveStream();
                        pendingTrackItem = trackItem;
                        showDialog(3);
                    }
                }
                break;
            // Writing system settings is checked first. When it is allowed, requestSoundAs deals
            // with storage permission; otherwise the system settings screen comes first and
            // onActivityResult resumes the request.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {  // Check to see if we can write settings
                        requestSoundAs(1, trackPosition);
                    } else {
                        requestWriteSettingsFor(1, trackPosition);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {  // Check to see if we can write settings
                        // groupId is 2 here and 3 in the alarm case, matching the type codes
                        // requestSoundAs expects.
                        requestSoundAs(groupId, trackPosition);
                    } else {
                        requestWriteSettingsFor(groupId, trackPosition);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {  // Check to see if we can write settings
                        requestSoundAs(groupId, trackPosition);
                    } else {
                        requestWriteSettingsFor(groupId, trackPosition);
                    }
                }
                break;
            case 4:
                // The share intent is started only when a text was built.
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackPosition);
                        if (audioItem != null) {
                            String emailText = buildNowPlayingText(audioItem);
                            // An empty share text falls back to the listening_to text with the app
                            // name.
                            if (emailText.length() == 0) {
                                // Autogenerate share text if one is not provided
                                emailText = getString(R.string.listening_to, AppColors.getName(this, themeColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, emailText);

                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null)
                        startActivity(intent);
                }
                break;
            // Builds a PendingIntent that will start AudioService playing this row of the
            // playlist, carrying a second PendingIntent that reloads the saved playlist file, and
            // asks the cache service to download the track and fire it once done.
            case 11:  // Download + Play
            {
                AudioItem audioItem;

                if (playlist != null) {
                    audioItem = playlist.getItem(trackPosition);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // IdGenerator.next supplies a separate request code for each
                        // PendingIntent, so the platform does not reuse one PendingIntent for two
                        // different requests.
                        int playlistRequestCode = IdGenerator.next();
                        Playlist cachedPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.galrotia.lagupramukalengkap.audio.action.PLAY",
                                null,
                                Audio219416.this,
                                AudioService.class);
                        playIntent.putExtra("com.galrotia.lagupramukalengkap.extra.TRACK_INDEX", trackPosition);
                        playIntent.putExtra("com.galrotia.lagupramukalengkap.extra.PLAYER_TYPE", 0);
                        if (cachedPlaylist != null)
                            playIntent.putExtra("com.galrotia.lagupramukalengkap.extra.PLAYLIST_ID", cachedPlaylist.id);
                        playIntent.putExtra("com.galrotia.lagupramukalengkap.extra.PLAYLIST_MANAGER_PREFIX", Audio219416_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("com.galrotia.lagupramukalengkap.extra.TITLE", title);
                        intent = Audio219416_PlaylistManager.createLoadIntent(this, "Audio219416_playlist.json");
                        playIntent.putExtra("com.galrotia.lagupramukalengkap.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), intent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, playlistRequestCode, playIntent, 0);
                        if (pendingIntent != null) {
                            // A bound cache service is called directly; otherwise the same request
                            // is sent as a DOWNLOAD intent with the AUTOPLAY extras.
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                            } else {
                                // Ask the cache service to download the track and then play it
                                Intent downloadIntent = new Intent("com.galrotia.lagupramukalengkap.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra("com.galrotia.lagupramukalengkap.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.galrotia.lagupramukalengkap.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.galrotia.lagupramukalengkap.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                            String eventName = getEventName();
                            String screenName = getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            break;
            case 12:  // Download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackPosition);
                    // Only downloadable tracks that are not live streams are downloaded, directly
                    // through the bound service or through a DOWNLOAD intent.
                    if (audioItem != null && audioItem.isDownloadable()) {
                        if (!audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri);
                            } else {
                                // Ask the cache service to download the track
                                Intent downloadIntent = new Intent("com.galrotia.lagupramukalengkap.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra("com.galrotia.lagupramukalengkap.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.galrotia.lagupramukalengkap.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                }
                break;
            case 13:  // Remove
            {
                if (playlist != null) {
                    // Cancelling a download needs the bound cache service; without it nothing
                    // happens.
                    if (cacheService != null) {
                        AudioItem audioItem = playlist.getItem(trackPosition);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
            }
            break;
            // Groups 14 and 15 both play the row.
            case 14:
            {
                playTrackAt(trackPosition);
                String eventName = getEventName();
                String screenName = getActivityTitleForAnalytics();
            }
            break;
            case 15:  // Play
            {
                playTrackAt(trackPosition);
                String eventName = getEventName();
                String screenName = getActivityTitleForAnalytics();
            }
            break;
            // Pause, like stop below, is sent only when the row is the current track of the list
            // the service plays.
            case 16:  // Pause
            {
                boolean isPlaying = false;
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(trackPosition))
                            isPlaying = true;
                    }
                }
                if (isPlaying) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getPauseAction(), null, Audio219416.this, audioService.getClass());
                    startService(intent);
                }
            }
            break;
            case 17:  // Stop
            {
                boolean isPlaying = false;
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(trackPosition))
                            isPlaying = true;
                    }
                }
                if (isPlaying) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getStopAction(), null, Audio219416.this, audioService.getClass());
                    startService(intent);
                }
            }
            break;
            // For the service's current track, playback seeks to 0 and the stored progress is
            // zeroed; for any other row only the stored progress is zeroed, which needs a service,
            // a playlist and a cache service.
            case 18:  // Reset progress
            {
                boolean isPlaying = false;
                boolean refresh = false;

                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(trackPosition))
                            isPlaying = true;
                    }
                }
                if (isPlaying) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);
                    if (cacheService != null) {
                        cacheService.setProgress2(playlist.getUri(trackPosition), 0);
                    }
                    refresh = true;
                } else if (audioService != null && playlist != null) {
                    if (cacheService != null) {
                        cacheService.setProgress2(playlist.getUri(trackPosition), 0);
                        refresh = true;
                    }
                }
                // Rows are redrawn only when a progress value was actually reset.
                if (refresh) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
            break;
            // Deletes the cached file, directly when the cache service is bound or through a
            // DELETE intent otherwise.
            case 19:  // Delete cache
            {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackPosition);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.delete(audioItem.uri);
                        } else {
                            // Ask the cache service to delete the file from the cache
                            Intent deleteIntent = new Intent("com.galrotia.lagupramukalengkap.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            deleteIntent.putExtra("com.galrotia.lagupramukalengkap.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
            }
            break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Removes the share item when sharing is hidden and keeps the refresh item only when the
     * playlist can be refreshed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (!shareMenuVisible) {
            menu.removeItem(R.id.share);
        } else {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }

        // refreshMenuItem is what updateRefreshMenu and hideRefreshProgress act on; a refresh
        // started before the menu existed has its progress shown now.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStartPending)
                updateRefreshMenu();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Options marked unhandled are offered to the superclass, and its answer is returned when it
     * handles them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean handled = true;

        switch (item.getItemId()) {
            // Repeat options need a playlist; without one they fall through to the superclass.
            case R.id.repeat_mode_off:  // Set repeat mode to off
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:  // Set repeat mode to single track
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:  // Set repeat mode to all tracks
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            // Shuffle options apply the mode and still pass on to the superclass, because handled
            // is set to false.
            case R.id.shuffle_mode_off:  // Set shuffle mode to off
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:  // Set shuffle mode to on
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            // Shares what is playing: the service's now-playing text plus the uri of a remote
            // item, or, with no track loaded, the text built for the playlist's current item.
            case R.id.share:
            {
                String nowListening = "";
                if (audioService != null && audioService.hasTrack()) {
                    // Currently playing
                    String trackTitle = audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as a title.
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        nowListening = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (nowListening.length() > 0)
                            nowListening = nowListening + " ";
                        nowListening = nowListening + currentItem.uri;
                    }
                } else {
                    // Not playing, use now_playing from playlist
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        nowListening = buildNowPlayingText(currentItem);
                    }
                }
                String shareText = "";
                // Nothing found gives the listening_to text with the app name.
                if (nowListening.length() == 0) {
                    // Autogenerate share text if one is not provided
                    shareText = getString(R.string.listening_to, AppColors.getName(this, themeColor));
                } else {
                    shareText = nowListening;
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
            }
            break;
            case R.id.stop:
            {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio219416.this, audioService.getClass());
                    startService(intent);
                }
            }
            break;
            case R.id.goto_current_track:  // Scroll to current track in list
            {
                // Unsupported
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            break;
            case R.id.refresh:  // Refresh
            {
                // The list position and current track are saved before the playlist is rebuilt.
                savePlaybackState();
                expandPlaylist();
                String eventName = getEventName();
                String screenName = getActivityTitleForAnalytics();
            }
            break;
            default:
                handled = false;
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        }

        return handled;
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Show shuffle state
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu shuffleMenu = item.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int resId = (mode == Playlist.ShuffleMode.SEQUENTIAL)? R.id.shuffle_mode_off:R.id.shuffle_mode_on;
                item = shuffleMenu.findItem(resId);
                if (item != null)
                    item.setChecked(true);
            }
        }

        // Show repeat state
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu repeatMenu = item.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                // OFF is also used for any mode not listed in the switch.
                int resId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                }
                item = repeatMenu.findItem(resId);
                if (item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Cancels a running tag lookup and drops the service reference; unbinding has already happened
     * in onStop.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Saves the list position and current track on every pause.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingConfig = false;
    }

    // Remember the list scroll position and the current track
    private void savePlaybackState() {
        // Without a layout manager nothing is saved, not even the playlist state.
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible; position 0 is saved then.
            if (position == -1)
                position = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    // The playlist's playback state and current index are saved beside the list
                    // position.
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
     * Set while the activity is being recreated for a configuration change; the next onPause
     * clears it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onToolbarSwatchReady(int rgbColor, int accentColor) {
        // An rgb value of -1 means no toolbar colour, and the controls keep their background; the
        // accent colour is passed on either way, and -1 there selects the theme's text colour.
        if (rgbColor != -1) {
            toolbarColor = rgbColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(accentColor);
    }

    /**
     * The playlist goes to the manager through its shared static slot, not through the intent; the
     * intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.galrotia.lagupramukalengkap.Audio219416.PlaylistManager.action.SAVE", null, this, Audio219416_PlaylistManager.class);
        intent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILENAME", "Audio219416_playlist.json");
        Audio219416_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to load the saved playlist file if it is younger than ageMilliSecs. The
     * answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
     */
    private void loadPlaylistWithMaxAge(long ageMilliSecs) {
        Intent intent = new Intent("com.galrotia.lagupramukalengkap.Audio219416.PlaylistManager.action.LOAD", null, this, Audio219416_PlaylistManager.class);
        intent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILENAME", "Audio219416_playlist.json");
        intent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", ageMilliSecs);
        startService(intent);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only an expandable playlist is refreshed on restart: EXPANDED status expands again,
        // SAVED reloads a file up to 86400000 ms, that is one day, old.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio219416_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(86400000L);
            }
        }
    }

    /**
     * Binds the player and cache services and registers the broadcast receivers, then draws the
     * controls.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Make sure player is in the right mode
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the service
        if (!serviceBound && !serviceBinding) {
            // Binding with the START action and player type 0 creates the service if needed; the
            // result arrives in playerConnection.
            serviceBinding = true;
            Intent intent = new Intent("com.galrotia.lagupramukalengkap.audio.action.START", null, Audio219416.this, AudioService.class);
            intent.putExtra("com.galrotia.lagupramukalengkap.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Bind to the track cache; cacheConnection loads this screen's cache and syncs the list
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when its field is null; onStop unregisters it and sets
        // the field back to null, so repeated starts do not register twice. broadcastManager must
        // already be set by onCreate.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galrotia.lagupramukalengkap.broadcast.STATE_CHANGED");
            filter.addAction("com.galrotia.lagupramukalengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.galrotia.lagupramukalengkap.broadcast.POSITION_CHANGED");
            filter.addAction("com.galrotia.lagupramukalengkap.broadcast.TRACK_CHANGED");
            filter.addAction("com.galrotia.lagupramukalengkap.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);     // To ensure we can process implicit intents
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galrotia.lagupramukalengkap.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.galrotia.lagupramukalengkap.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);     // To ensure we can process implicit intents
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galrotia.lagupramukalengkap.Audio219416.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.galrotia.lagupramukalengkap.Audio219416.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.galrotia.lagupramukalengkap.Audio219416.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.galrotia.lagupramukalengkap.Audio219416.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.galrotia.lagupramukalengkap.Audio219416.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);     // To ensure we can process implicit intents
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }
        // Draws the controls from the service reference held now; onServiceConnected redraws them
        // when the binding arrives.
        updateControls();
    }

    /**
     * Undoes everything onStart set up, in addition to saving the playlist and cancelling the
     * cache sync.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved unless a save is already running.
        if (playlistExpandable && !Audio219416_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Each flag is reset together with its unbind, so the next onStart binds again.
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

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
        // Cached views are dropped so the next update looks them up again.
        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays, then shows
     * the refresh progress. The result arrives as PLAYLIST_EXPANDED or as an ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.galrotia.lagupramukalengkap.Audio219416.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio219416_PlaylistManager.class);

        // The expander seeds the shared slot with the playlist's id, source, stored modes and
        // owner class; the manager fills in the tracks.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // The same id setupPlaylistState gives the playlist it builds from resources.
        expander.id = "Audio219416" + "/" + "playlist_698021_495624_219416";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = Audio219416.this.getClass().getName();
        Audio219416_PlaylistManager.setSharedPlaylist(expander.build());

        intent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILES_RES_ID", R.array.Audio219416_track_files);
        intent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio219416_track_titles);
        intent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio219416_track_descriptions);
        intent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio219416_track_types);
        intent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILENAME", "Audio219416_playlist.json");
        // The manager saves the expanded list to the same json file that loadPlaylistWithMaxAge
        // reads.
        intent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        updateRefreshMenu();
    }

    /**
     * Expands the refresh item's action view when the menu exists. Otherwise progressStartPending
     * becomes true and onCreateOptionsMenu starts the progress once the item is created.
     */
    private void updateRefreshMenu() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
        }
        progressStartPending = (refreshMenuItem == null);
    }

    /**
     * Clears progressStartPending as well, so a menu created later does not start the progress.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressStartPending = false;
    }

    /**
     * Chooses how the playlist is obtained at creation: loaded or expanded by the manager when the
     * track resources are expandable, built directly from resources otherwise.
     */
    private void setupPlaylistState(Bundle savedInstanceState) {
        if (!Audio219416_PlaylistManager.isLoading(this)) {  // Loading in progress, don't override it
            // Decided from the track type and file resource arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio219416_track_types, R.array.Audio219416_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // Reload at once while track info is being shown or fetched, otherwise accept a day-old playlist
                loadPlaylistWithMaxAge((showingTrackInfo || pendingTrackItem != null) ? 0L : 86400000L);
            } else {
                // The playlist cannot be expanded, build it from the resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The same id and settings as expandPlaylist, but the tracks come straight from
                // the resource arrays and the list is shown at once.
                expander.id = "Audio219416" + "/" + "playlist_698021_495624_219416";
                expander = expander.fromResources(this,
                        R.array.Audio219416_track_files,
                        R.array.Audio219416_track_titles,
                        R.array.Audio219416_track_descriptions,
                        R.array.Audio219416_track_types
                );
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = Audio219416.this.getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            // While the manager is still loading, flags are recomputed only on a fresh start,
            // since a restored state already holds them.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio219416_track_types, R.array.Audio219416_track_files);
            }

            // A running expansion keeps its progress visible.
            if (Audio219416_PlaylistManager.isExpanding(this))
                updateRefreshMenu();
        }
    }

    /**
     * Sets up the screen in order: broadcast manager, control bar, button listeners, list,
     * restored state, auto-play flags, playlist, volume stream, ad banner, rotation and icon
     * colours.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed before onStart, which registers the receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio219416_activity_title);

        // Replaces the music controls stub with the music_controls layout; if nothing is inflated,
        // the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated view keeps the id from its own layout.
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons missing from the layout are skipped.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null)
            prev.setOnClickListener(this);
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null)
            next.setOnClickListener(this);
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
            shuffle.setOnClickListener(this);
        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null)
            repeat.setOnClickListener(this);

        // Later code calls recyclerView.getAdapter() without a null check, so the layout must
        // contain this view.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // -1 means no theme colour was set; the app accent colour is used.
        if (themeColor == -1)
            themeColor = AppColors.getAccentColor(this);

        // Only a recreated activity restores these values; they are the keys written in
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFetchedHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown again at once.
            if (statusText != null)
                setTrackTitle(statusText);
            progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // A launch with no AutoPlayTrack extra gives -1. autoPlayPending is true only on a
            // fresh launch that did not come from the notification, so rotation or reopening from
            // the notification never restarts playback.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = (savedInstanceState == null && !fromNotification);

        // Must follow the state restore, because setupPlaylistState reads showingTrackInfo and
        // pendingTrackItem to pick the playlist's maximum age.
        setupPlaylistState(savedInstanceState);

        // Hardware volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Show ad
        AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // The current display rotation is recorded once, at creation.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // Set icon colors
        applyThemeColors(-1);
    }

    /**
     * Loads the banner again once the superclass signals a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    // Hands the new playlist to the audio service, keeping the service's current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist; a service with no list simply
        // receives the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {  // Both the shown list and the music service have a playlist object
                // Playlist.prepare runs before the lists are compared.
                Playlist.prepare();
                // matches compares against the screen's playlist field, which the callers set to
                // newPlaylist before calling.
                if (!servicePlaylist.matches(playlist)) {
                    // A service list unrelated to this one is left alone and the service is not
                    // given the new list.
                    if (!servicePlaylist.isSameAs(newPlaylist))
                        return;
                    // The service's index is kept while it still points at the service's current
                    // item. Example: current item at index 2 of the service list gives index 2 in
                    // the new one.
                    int index = servicePlaylist.getCurrentIndex();
                    // Otherwise the current item is searched in the new list, first by equality,
                    // then by uri. Example: the current item now sits at row 4 of the new list, so
                    // row 4 becomes current; not found at all gives -1, and the index is left
                    // unchanged.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        // fallback to finding the item in the new playlist
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                // Find by filename
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }

                // Push the service state back
                newPlaylist.playbackState = audioService.getState();
            }

            // The start position is reset to 0 along with the hand-over.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Takes over playlists produced by Audio219416_PlaylistManager: loaded and expanded lists
     * replace the screen's playlist, a failed load starts an expansion, and an expansion error
     * hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.galrotia.lagupramukalengkap.Audio219416.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service's
                // list with the previous playlist.
                boolean inUse = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
                // The loaded list comes from the manager's shared static slot; the broadcast
                // carries no playlist.
                Playlist loadedPlaylist = Audio219416_PlaylistManager.getSharedPlaylist();
                if (loadedPlaylist != null) {
                    // Restore the state
                    playlist = loadedPlaylist;
                    // The stored shuffle and repeat modes override those in the loaded list.
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded list is written back through the manager once it is shown.
                    savePlaylist();

                    // A service that held no list, or the previous version of this one, is given
                    // the new list.
                    if (inUse) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateControls();

                    // Start blinker if service is paused
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null)
                            blinker.start();
                    }
                }
            } else if ("com.galrotia.lagupramukalengkap.Audio219416.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expanding from resources is the fallback when no saved playlist could be loaded.
                expandPlaylist();
            } else if ("com.galrotia.lagupramukalengkap.Audio219416.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean inUse = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio219416_PlaylistManager.getSharedPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (inUse) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The refresh progress is hidden even when no expanded list was returned.
                hideRefreshProgress();
            } else if ("com.galrotia.lagupramukalengkap.Audio219416.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.galrotia.lagupramukalengkap.Audio219416.PlaylistManager.broadcast.ERROR".equals(action)) {
                // A missing STATUS extra is ignored; an unknown status name makes valueOf throw.
                String statusString = intent.getStringExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;

                        case ERROR_SAVING:
                            break;

                        case ERROR_LOADING:
                            break;
                    }
                }
            }
        }
    }
}
