/*
 * Shows one bundled audio playlist as a scrolling list, plays it through a bound audio service,
 * and offers per-track actions: setting a ringtone, notification or alarm sound, sharing, showing
 * track info, and cache download or delete. onCreate either builds the playlist straight from
 * resource arrays or asks the playlist manager service to load a saved JSON copy, and falls back
 * to expanding from resources when PLAYLIST_NOT_LOADED arrives. onStart binds the audio and cache
 * services and registers three local broadcast receivers, and onStop undoes all of it. The
 * receivers and service connections update the shared fields currentPlaylist, audioService,
 * cacheService and statusText, and then redraw the controls through refreshUi. Ringtone actions
 * keep pendingType and pendingTrackIndex across permission dialogs, the write-settings screen and
 * the permission callbacks.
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
 * The activity is its own listener for the control buttons, list row clicks and row context menus.
 * refreshPlaylistView passes this instance to the PlaylistAdapter for both adapter callbacks, and
 * onCreate attaches it to each control button.
 */
public class Audio219550
        extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * At most one cache sync runs at a time. syncCache cancels the previous task before starting a
     * new one, and onStop cancels it and clears this field.
     */
    private Audio219550.CacheSyncTask cacheSyncTask;
    /**
     * Holds the last toolbar swatch color other than -1, which is used as the background of the
     * music controls strip.
     */
    private int toolbarColor;

    public Audio219550() {
    }

    /**
     * Builds the share text for a track. The title comes first, followed by artist, album and year
     * in parentheses when any of them are present, and then the stream URI for radio stations. For
     * example, title "Song", artist "A", no album and year "2000" give "Song (A, 2000)". Without a
     * title, the URI alone is used, or an empty description if the URI is also empty. The single
     * return always wraps the result in the listening_to format string, even when the item is
     * null.
     */
    private String buildListeningText(AudioItem audioItem) {
        String description = "";
        if (audioItem != null) {
            String title = audioItem.title;
            boolean hasTitle = false;
            if (title != null && title.length() > 0) {
                hasTitle = true;
            }
            if (hasTitle) {
                String artist = audioItem.artist;
                boolean hasArtist = false;
                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                }
                String album = audioItem.album;
                boolean hasAlbum = false;
                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                }
                String year = audioItem.year;
                boolean hasYear = false;
                if (year != null && year.length() > 0) {
                    hasYear = true;
                }
                // The parentheses are added only when at least one of the three fields is present.
                // Fields are joined with ", " in the fixed order artist, album, year, so a track
                // with only an album and a year gives "Song (Album, 2000)".
                if (hasArtist || hasAlbum || hasYear) {
                    String trackInfo = title + " (";
                    if (hasArtist) {
                        trackInfo = trackInfo + artist;
                        if (hasAlbum) {
                            trackInfo = trackInfo + ", " + album;
                        }
                        if (hasYear) {
                            trackInfo = trackInfo + ", " + year;
                        }
                    } else if (hasAlbum) {
                        trackInfo = trackInfo + album;
                        if (hasYear) {
                            trackInfo = trackInfo + ", " + year;
                        }
                    } else if (hasYear) {
                        trackInfo = trackInfo + year;
                    }
                    title = trackInfo + ")";
                }
                // Radio stations also carry their stream address so that the person receiving the
                // text can tune in. The address is separated from the title part by a single
                // space.
                if (audioItem.isRadioStation()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + audioItem.uri;
                }
                description = title;
            } else {
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    description = audioItem.uri;
                }
            }
        }
        // The description goes through the listening_to resource in every path, so callers receive
        // the formatted string and never the raw description.
        return getString(R.string.listening_to, description);
    }

    /**
     * Chooses the tint colors for the player controls. A primaryColor of -1 means that the text
     * color of the toolbar theme is used. If that theme attribute does not resolve (0),
     * activeColor keeps its previous value. dimColor is the theme's secondary text color relative
     * to activeColor. Play, pause, previous, next, the title and both time labels get activeColor.
     * The shuffle and repeat indicators get dimColor, which updateShuffleIndicator and
     * updateRepeatIndicator later replace per mode. onCreate calls this with -1, and
     * onToolbarSwatchReady calls it with the swatch tint.
     */
    private void applyThemeColors(int primaryColor) {
        int themeResId;
        if (primaryColor == -1) {
            themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.obtainStyle(this, themeResId));
                activeColor = primaryColor;
            }
        } else {
            activeColor = primaryColor;
        }
        // dimColor starts equal to activeColor, so without a toolbar theme the indicators look the
        // same as the active controls instead of keeping a stale value.
        dimColor = activeColor;
        themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            dimColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainStyle(this, themeResId), activeColor);
        }
        ImageView i = (ImageView) findViewById(R.id.play);
        if (i != null) {
            i.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        i = (ImageView) findViewById(R.id.pause);
        if (i != null) {
            i.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(activeColor);
        }
        TextView t = (TextView) findViewById(R.id.time_current);
        if (t != null) {
            t.setTextColor(activeColor);
        }
        i = (ImageView) findViewById(R.id.prev);
        if (i != null) {
            i.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        i = (ImageView) findViewById(R.id.next);
        if (i != null) {
            i.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        i = (ImageView) findViewById(R.id.indicator_shuffle);
        if (i != null) {
            i.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }
        i = (ImageView) findViewById(R.id.indicator_repeat);
        if (i != null) {
            i.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }
        t = (TextView) findViewById(R.id.time_total);
        if (t != null) {
            t.setTextColor(activeColor);
        }
    }

    /**
     * On API 23 and later, changing system sounds needs the user to grant WRITE_SETTINGS on a
     * separate settings screen. Older releases grant it at install time, so true is returned for
     * them.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Returns the lowercased type name with a suffix, which is "audio_event".
     */
    private static String buildEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Shows refresh progress by expanding the refresh action view. If onCreateOptionsMenu has not
     * yet found the refresh item, the request is kept in startProgressWhenReady, and
     * onCreateOptionsMenu calls this again once the item exists. The flag is also saved in the
     * instance state, so a pending progress display survives recreation.
     */
    private void beginRefresh() {
        boolean startProgress;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgress = false;
        } else {
            // The refresh item isn't available yet; start once the menu is created.
            startProgress = true;
        }
        startProgressWhenReady = startProgress;
    }

    /**
     * Collapses the progress view and clears the deferred flag, so a later menu creation does not
     * restart the progress display.
     */
    private void endRefresh() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Rebuilds the playlist from the bundled resource arrays through the playlist manager service.
     * A new Playlist with the screen's fixed id and the stored shuffle and repeat modes is placed
     * in the manager's static current-playlist slot. The EXPAND request then carries the four
     * resource array ids and the JSON filename, and asks for a save afterwards. The result arrives
     * as PLAYLIST_EXPANDED or ERROR in PlaylistManagerReceiver, and both of those call endRefresh.
     * Callers are the refresh menu item, PLAYLIST_NOT_LOADED and onRestart.
     */
    private void expandPlaylist() {
        Intent expandPlaylistIntent = new Intent(
                "com.galrotia.lagupramukalengkap.Audio219550.PlaylistManager.action.EXPAND",
                (Uri) null,
                getApplicationContext(),
                Audio219550_PlaylistManager.class);

        // Build the playlist that the PlaylistManager will expand.
        Playlist.PlaylistExpander playlistBuilder =
                new Playlist.PlaylistExpander(this);
        // Uses the same id string as the playlist that onCreate builds directly from resources.
        playlistBuilder.id = "Audio219550/playlist_698021_495624_219550";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleModeSetting();
        playlistBuilder.repeatMode = getRepeatModeSetting();
        playlistBuilder.ownerClassName = getClass().getName();
        Playlist pl = playlistBuilder.build();
        // The slot is filled before the service is started, so the EXPAND request finds this
        // playlist and not an older one.
        Audio219550_PlaylistManager.setCurrentPlaylist(pl);
        // The PlaylistManagerReceiver registered in onStart() is notified
        // when the expanded playlist is ready.
        expandPlaylistIntent.putExtra(
                "com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio219550_track_files);
        expandPlaylistIntent.putExtra(
                "com.galrotia.lagupramukalengkap.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio219550_track_titles);
        expandPlaylistIntent.putExtra(
                "com.galrotia.lagupramukalengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio219550_track_descriptions);
        expandPlaylistIntent.putExtra(
                "com.galrotia.lagupramukalengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio219550_track_types);
        expandPlaylistIntent.putExtra(
                "com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILENAME",
                "Audio219550_playlist.json");
        // With this flag set, the manager writes the expanded playlist to
        // Audio219550_playlist.json. That is why the PLAYLIST_EXPANDED handler does not call
        // savePlaylistState, while the PLAYLIST_LOADED handler does.
        expandPlaylistIntent.putExtra(
                "com.galrotia.lagupramukalengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(expandPlaylistIntent);
        // Progress starts only after the request has been sent. It ends on PLAYLIST_EXPANDED or on
        // an ERROR broadcast whose status is ERROR_EXPANDING.
        beginRefresh();
    }

    /**
     * Reads the repeat mode from the audio preferences under "REPEAT_MODE", with OFF as the
     * default when the key is missing. Playlist.RepeatMode.valueOf throws IllegalArgumentException
     * if a stored name is not a constant of the enum.
     */
    private Playlist.RepeatMode getRepeatModeSetting() {

        Playlist.RepeatMode repeatMode = null;

        // Repeat mode is kept in shared preferences.
        SharedPreferences sharedPreferences = getAudioPrefs();
        if (sharedPreferences != null) {
            String value = sharedPreferences.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            // getString returns the OFF name when the key is absent, so repeatMode is non-null
            // whenever a preferences object exists. The fallback chain below matters only when
            // getAudioPrefs yields null.
            repeatMode = Playlist.RepeatMode.valueOf(value);
        }

        // If repeat mode cannot be retrieved from shared preferences,
        // try to get it from the current playlist.
        if (repeatMode == null) {
            // Fallback order: the activity's playlist first, then the bound service, then OFF. The
            // result is therefore non-null in every path.
            if (currentPlaylist != null) {
                repeatMode = currentPlaylist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                // Use default setting
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same lookup as getRepeatModeSetting, but for the shuffle mode under "PLAYLIST_MODE", with
     * SEQUENTIAL as the default. An unknown stored name makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleModeSetting() {

        Playlist.ShuffleMode shuffleMode = null;

        // Shuffle mode is kept in shared preferences.
        SharedPreferences sharedPreferences = getAudioPrefs();
        if (sharedPreferences != null) {
            String value = sharedPreferences.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(value);
        }

        // If shuffle mode cannot be retrieved from shared preferences,
        // try to get it from the current playlist.
        if (shuffleMode == null) {
            // Fallback order: the activity's playlist, then the service, then SEQUENTIAL. This
            // branch is reached only when no preferences object is available.
            if (currentPlaylist != null) {
                shuffleMode = currentPlaylist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                // Use default setting
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Asks the playlist manager service to read the saved playlist file. The manager answers with
     * PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR, and a not-loaded answer makes
     * PlaylistManagerReceiver expand from resources instead. maxAgeMillis limits how old the saved
     * file may be. onCreate and onRestart pass 24*60*60000 = 86,400,000 ms, which is one day, and
     * onCreate passes 0 while restoring track info.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadPlaylistIntent = new Intent(
                "com.galrotia.lagupramukalengkap.Audio219550.PlaylistManager.action.LOAD",
                (Uri) null,
                this,
                Audio219550_PlaylistManager.class);
        loadPlaylistIntent.putExtra(
                "com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILENAME",
                "Audio219550_playlist.json");
        loadPlaylistIntent.putExtra(
                "com.galrotia.lagupramukalengkap.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(loadPlaylistIntent);
    }

    /**
     * Starts playback of one row. The activity playlist's index is moved first, so the list
     * highlight follows even when playback cannot start. Nothing is played if the adapter has no
     * item at trackIndex or if no service is bound yet.
     */
    private void playTrack(int trackIndex) {

        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item =
                adapter != null
                        ? (AudioItem) adapter.getItem(trackIndex)
                        : null;
        if (item == null) {
            return;
        }

        if (audioService == null) {
            return;
        }

        // The service receives this playlist before the play intent, so the TRACK_INDEX extra
        // refers to this playlist's order. startPosition 0 makes the track start from its
        // beginning.
        audioService.setPlaylist(currentPlaylist);
        audioService.startPosition = 0;
        audioService.setAutoPlay(false);

        Intent playIntent = new Intent(audioService.getPlayAction(),
                (Uri) null, this, audioService.getClass());
        playIntent.putExtra("com.galrotia.lagupramukalengkap.extra.TRACK_INDEX", trackIndex);
        startService(playIntent);

        // Clearing titleView makes refreshUi's titleView == null check true, so the service's
        // now-playing text replaces the previous title. setTrackTitle then looks the view up
        // again.
        titleView = null;

        // If the service is not bound yet, the same intent is used to bind, and
        // audioConnection.onServiceConnected refreshes the UI. If it is bound, the UI is refreshed
        // now.
        if (!serviceBound) {
            bindRequested = true;
            bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            refreshUi();
        }
    }

    /**
     * Points the list at currentPlaylist, restores the saved scroll position and runs any pending
     * auto-play. The adapter is created on the first call with this activity as context and as
     * both the click and context-menu listener. Later calls only swap its playlist. Nothing
     * happens while recyclerView is null.
     */
    private void refreshPlaylistView() {

        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this, currentPlaylist,
                    R.layout.audio_list_row_audio219550));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(currentPlaylist);
            }
        }

        // Restore the saved list position.
        SharedPreferences sharedPreferences = getPreferences(0);
        if (sharedPreferences != null) {
            int listIndex = sharedPreferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Auto-play the requested track, or the first one, when the service
        // is stopped or is paused on another playlist.
        if ((currentPlaylist != null)
                && (audioService != null)) {

            // A track requested through the "AutoPlayTrack" intent extra takes precedence over
            // autoPlayFirst. It is consumed (reset to -1) whether or not it actually played.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist =
                        currentPlaylist.isSameAs(audioService.getPlaylist());
                // Playback starts only when the service is stopped, or is paused on a different
                // playlist. A paused session of this same playlist is left for the user to resume.
                if ((audioService.isStopped()) ||
                        ((audioService.isPaused()) &&
                                (!samePlaylist))) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayFirst) {
                boolean samePlaylist =
                        currentPlaylist.isSameAs(audioService.getPlaylist());
                if ((audioService.isStopped()) ||
                        ((audioService.isPaused()) &&
                                (!samePlaylist))) {
                    playTrack(0);
                }
            } else {
                return;
            }
            // Reached after either auto-play branch, so first-track auto-play fires at most once
            // per creation.
            autoPlayFirst = false;
        }
    }

    /**
     * Brings the seek bar, times, title and play/pause state in line with the service. The seek
     * bar is looked up again on each call because onStop sets the field to null. If the layout has
     * no seek bar, nothing at all is updated. The controls are live only when the bound service is
     * playing this screen's playlist. Otherwise everything is reset to the no-track state.
     */
    private void refreshUi() {

        seekBar =
                (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is rewritten only when it is unset, missing, or still shows the
                    // no_track text. A title or error message set by a broadcast is therefore not
                    // overwritten on every refresh.
                    if ((titleView == null) || (statusText == null) ||
                            (statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getPosition();
                    // A position of -1 means that the service has no usable position. It is shown
                    // as 0 and "0:00" instead of being passed to the formatter.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    // Periodic updates are started only while the service is actually playing.
                    // progressUpdater reschedules itself every 1000 ms and stops once playback
                    // stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBarRef, int progress, boolean fromUser) {
                        // Only changes made by the user's drag are handled, so the programmatic
                        // setProgress calls from progressUpdater do not seek. The seek itself
                        // needs this playlist to be playing, but the time label follows the thumb
                        // in any case. The progress value uses the same units as getPosition and
                        // getDuration, because those set the bar's progress and maximum.
                        if ((fromUser) && (audioService != null)) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBarRef) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBarRef) {
                    }
                });
                updatePlayPause(audioService.isPlaying());
            } else {
                // Fallback state when no service is bound or it plays another playlist: a disabled
                // bar, zero times, the no_track title, no blinking, and a list redraw so that row
                // highlights drop.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPause(false);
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
     * Runs a ringtone, notification or alarm action once external storage writing is permitted.
     * The pending action and track are stored first, because the permission result arrives later
     * in onRequestPermissionsResult. The request code passed to requestPermissions is the PLAY_*
     * value itself (1, 2 or 3), which is what that callback switches on. If the permission is
     * already granted, the action runs at once and the pending state is cleared.
     */
    private void requestStoragePermission(final int pendingAction, final int trackIndex) {

        pendingType = pendingAction;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When the system suggests an explanation, a confirm dialog comes first, and the
            // permission is requested only after OK. Cancel, any other button and the back key all
            // clear the pending state, so no later callback acts on it.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio219550.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType);
                                        break;
                                    case Dialog.BUTTON_NEGATIVE:
                                    default:
                                        pendingType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingAction);
            }
        } else {
            // Maps each PLAY_* action to its RingtoneManager type. An unknown action does nothing,
            // but the pending state is still cleared below.
            switch (pendingAction) {
                case PLAY_RINGTONE:
                    setRingtoneFor(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PLAY_NOTIFICATION:
                    setRingtoneFor(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PLAY_ALARM:
                    setRingtoneFor(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Leads the user to the system write-settings screen for this package, after a confirm dialog.
     * The pending action is stored first. onActivityResult, matching request code
     * WRITE_SETTINGS_PERMISSION (50), re-checks the grant and continues with
     * requestStoragePermission. Declining the dialog or cancelling it clears the pending state.
     */
    private void requestWriteSettingsPermission(final int pendingAction, final int trackIndex) {

        this.pendingType = pendingAction;
        this.pendingTrackIndex = trackIndex;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The settings screen is opened for this app's own package through
                                // a "package:" URI, so the user sees this app's toggle directly.
                                Uri packageUri = Uri.parse("package:com.galrotia.lagupramukalengkap");
                                intent.setData(packageUri);
                                startActivityForResult(intent, WRITE_SETTINGS_PERMISSION);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * The view is looked up once and then cached. onStop does not clear this cache, unlike
     * titleView and seekBar.
     */
    private void setCurrentTime(final String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Applies a repeat mode everywhere it is held: the service, the activity playlist, the
     * indicator icon and the "REPEAT_MODE" preference. commit() writes synchronously, so
     * getRepeatModeSetting reads the new value right away. The options-menu callers pass a null
     * message and get no toast. The indicator taps in onClick pass a message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences sharedPreferences = getAudioPrefs();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null &&
                message.length() > 0) {
            showToast(message);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Checks, in order: external storage is mounted, a playlist exists, the index holds an item,
     * the item is not a live stream, and a phone radio is present for TYPE_RINGTONE. Each failed
     * check shows a long toast and stops. When all pass, the item, the playlist folder and the
     * type go to SetRingtoneService, which reports back through the RINGTONE_SET or ERROR
     * broadcasts.
     */
    private void setRingtoneFor(int trackIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (currentPlaylist != null) {
                AudioItem audioItem = null;
                if (currentPlaylist.isValidIndex(trackIndex)) {
                    audioItem = this.currentPlaylist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        String description = getRingtoneLabel(ringtoneType);
                        String message = getString(
                                R.string.unable_to_set_live_stream, description);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the call ringtone needs telephony. Notification and alarm sounds may
                    // still be set on devices without a phone radio.
                    if ((!hasCellular())
                            && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.galrotia.lagupramukalengkap.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.galrotia.lagupramukalengkap.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                    intent.putExtra("com.galrotia.lagupramukalengkap.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            // getRingtoneLabel throws for types other than the three RingtoneManager ones. The
            // shown callers only pass those three.
            String label = getRingtoneLabel(ringtoneType);
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, label),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shuffle and repeat modes live in this named private preferences file. It is separate from
     * getPreferences(0), which holds the list position and player state written by
     * savePositionState.
     */
    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences(AUDIO_PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Returns true when no TelephonyManager is available. Otherwise it returns false only for
     * PHONE_TYPE_NONE, for example a Wi-Fi-only tablet, which hides the ringtone menu entry and
     * blocks setting a ringtone.
     */
    private boolean hasCellular() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            return true;
        } else {
            int phoneType = telephonyManager.getPhoneType();
            return (phoneType != TelephonyManager.PHONE_TYPE_NONE);
        }
    }

    private String getRingtoneLabel(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * Stores the current playlist in the manager's static slot before starting the SAVE request,
     * so the request finds this playlist. The PLAYLIST_SAVED answer needs no action in
     * PlaylistManagerReceiver.
     */
    private void savePlaylistState() {

        Intent savePlaylistIntent = new Intent(
                "com.galrotia.lagupramukalengkap.Audio219550.PlaylistManager.action.SAVE",
                (Uri) null,
                this,
                Audio219550_PlaylistManager.class);

        savePlaylistIntent.putExtra(
                "com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILENAME",
                "Audio219550_playlist.json");

        Audio219550_PlaylistManager.setCurrentPlaylist(this.currentPlaylist);
        startService(savePlaylistIntent);
    }

    /**
     * Records the first fully visible row, plus the playlist's playback state and current index,
     * in the activity's own preferences. findFirstCompletelyVisibleItemPosition returns
     * NO_POSITION when no row is fully visible, for example on an empty list or a row taller than
     * the screen. That case is stored as 0. Nothing is written before the layout manager exists.
     */
    private void savePositionState() {

        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences sharedPreferences = getPreferences(0);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (currentPlaylist != null) {
                        editor.putString("playerState",
                                currentPlaylist.playbackState.name());
                        editor.putInt("currentTrack",
                                currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Applies a shuffle mode to the activity playlist and to the service's playlist, then updates
     * the indicator and the "PLAYLIST_MODE" preference. Switching to SHUFFLE reshuffles the
     * activity playlist. Switching to SEQUENTIAL only changes the mode field here.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {

        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }

        Playlist svcPlaylist = null;
        if (audioService != null) {
            svcPlaylist = audioService.getPlaylist();
        }
        // The service playlist always takes the new mode. It is shuffled separately only when it
        // does not match the activity playlist, which avoids a second shuffle of the same
        // playlist.
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = shuffleMode;
            boolean sameAsActivityPlaylist;
            if (currentPlaylist != null) {
                sameAsActivityPlaylist = svcPlaylist.matches(currentPlaylist);
            } else {
                sameAsActivityPlaylist = false;
            }
            if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE) &&
                    (!sameAsActivityPlaylist)) {
                svcPlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences sharedPreferences = getAudioPrefs();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null &&
                message.length() > 0) {
            showToast(message);
        }
    }

    private void setTotalTime(final String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * statusText is recorded even when the view is missing. It is saved in the instance state and
     * compared with the no_track text by refreshUi and AudioServiceReceiver.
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

    /**
     * Both buttons share one click listener, which tells them apart by the which argument
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE). The back key goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(
                        android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener);
        AlertDialog dialog = dialogBuilder.create();
        dialog.show();
    }

    /**
     * One Toast instance is reused and only its text is replaced, so quick repeated indicator taps
     * update a single toast instead of queueing several.
     */
    private void showToast(String message) {
        if (message != null &&
                message.length() > 0) {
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
     * Ends the track info lookup.
     */
    void endTrackInfoLookup() {
        // Clearing pendingItem also stops onSaveInstanceState from storing "GettingTrackInfo", so
        // a recreated activity does not treat a lookup as still running.
        infoLoaderTask = null;
        pendingItem = null;
    }

    /**
     * Turns the track info texts that are not set into empty ones.
     */
    void updateTrackInfoTextdata() {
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

    /**
     * Shows track info for a live stream. The lookup fields are cleared right away. The UI work is
     * posted to handler so that it runs on the thread that created the activity, whichever thread
     * delivers the result. A missing result, or the shared TrackResult.empty() instance compared
     * by reference, gives a title-only dialog with no stream status text.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackResult trackResult) {
        pendingItem = null;
        infoLoaderTask = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(Audio219550.LOADING_DIALOG_ID);
                    String shoutcastInfo = "";
                    String newline = System.getProperty("line.separator");
                    if (trackResult != null &&
                            (trackResult != TrackResult.empty())) {
                        // When the stream reports a current song, it is placed under the item
                        // title after a blank line. For example, "Radio X" and song "Y" give
                        // "Radio X", an empty line, then "Y".
                        if (trackResult.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title +
                                    newline + newline + trackResult.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        int id;
                        // A non-zero status value picks the online status line; the listener and
                        // bitrate figures are shown only in this branch.
                        if (trackResult.status != 0) {
                            id = R.string.metadata_status_online;
                        } else {
                            id = R.string.metadata_status_offline;
                        }
                        // The stream text lists the online or offline status, current and unique
                        // listeners, peak, maximum and bitrate, one per line, using the platform
                        // line separator.
                        shoutcastInfo = getString(id) + newline +
                                getString(R.string.metadata_current_listeners,
                                        trackResult.currentListeners, trackResult.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners, trackResult.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners, trackResult.maxListeners) + newline +
                                getString(R.string.metadata_bitrate, trackResult.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                    }
                    trackInfoShoutcast = shoutcastInfo;
                    // The artist, album and year sections are cleared, so onPrepareDialog hides
                    // them and stale values from an earlier file lookup do not show up under a
                    // stream.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog leads to onPrepareDialog, which copies these fields into the
                    // dialog views. That is why every field is assigned before this call.
                    showDialog(Audio219550.TRACK_INFO_DIALOG_ID);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Starts a CacheSyncTask that brings the cache states of the list up to date.
     */
    private void syncCache() {
        // cancel(true) may interrupt the running task. Its loops also check isCancelled between
        // rows, so an outdated pass stops early and its onPostExecute skips the redraw.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        // The task reads everything through this reference, so it must be set before execute.
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    private void startBlink() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    /**
     * Stopping the blink forces the time label visible, so it is not left hidden when the blink
     * stops on its invisible phase. Nothing happens until the time view has been looked up.
     */
    private void stopBlink() {
        if ((blinkController != null)
                && (currentTimeView != null)) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows exactly one of play and pause. Pause appears only when isPlaying is true and the
     * service is on this screen's playlist. If the service plays another screen's playlist, the
     * play button stays visible here. Both buttons are looked up lazily and cached.
     */
    private void updatePlayPause(boolean isPlaying) {

        boolean isPlayingThisPlaylist = (isPlaying && isPlayingThisPlaylist());
        if (playButton == null) {
            playButton =
                    (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingThisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Maps each repeat mode to an icon and a tint. OFF uses the plain repeat icon with dimColor,
     * ONE_TRACK uses the repeat-one icon with activeColor, and ALL_TRACKS uses the plain icon with
     * activeColor. Any other value falls back to the OFF look.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {

        ImageView imageView =
                (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * SEQUENTIAL sets the shuffle icon with dimColor. SHUFFLE changes only the tint to activeColor
     * and keeps whatever drawable is already shown.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {

        ImageButton shuffleImageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleImageButton != null) {
            switch (shuffleMode) {

                case SEQUENTIAL:
                    shuffleImageButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleImageButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleImageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleImageButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleImageButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    // Hands the loaded playlist to the audio service, carrying over the
    // current track when the service already plays the same playlist.
    private void syncServicePlaylist(Playlist playlist) {
        // Without a bound service or a loaded playlist there is nothing to hand over. When the
        // service has no playlist at all, the preparation below is skipped and the new playlist is
        // handed over directly.
        if ((audioService != null) && (playlist != null)) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                Playlist.prepare();
                // When the service already holds this playlist with the same tracks in the same
                // order, its index already fits and only the playback state is copied.
                if (!svcPlaylist.matches(currentPlaylist)) {
                    // If the service holds an unrelated playlist, it is left playing that playlist
                    // and this one is not handed over.
                    if (!svcPlaylist.isSameAs(playlist)) {
                        return;
                    }
                    // The service's own index is kept when it still points at the service's
                    // current item. Otherwise the current item is searched in the loaded playlist,
                    // by item first and then by URI. For example, if the playing track sits at 3
                    // in the service copy but at 5 in the loaded one, the loaded playlist's index
                    // becomes 5. If nothing is found (-1), the loaded playlist keeps its own
                    // index.
                    int index = svcPlaylist.getCurrentIndex();
                    if ((index == -1) || (!AudioItem.areSame(
                            svcPlaylist.getItem(index),
                            audioService.getCurrentItem()))) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);
                            if (index == -1) {
                                index = playlist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if ((playlist.isValidIndex(index))) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // Copying the service's state makes the list rows show the real playback state of
                // the adopted playlist.
                playlist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty, and the file at the path
     * the service resolves exists on disk. The disk is checked on each call, including from
     * CacheSyncTask's background thread.
     */
    private boolean isCachedFileAvailable(String filePath) {
        return cacheService != null && filePath != null && filePath.length() > 0
                && new File(cacheService.getFilePath(filePath)).exists();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private ImageButton pauseButton;
    private ImageButton playButton;

    /**
     * Each of the ringtone, notification, alarm and share flags gates both its context menu entry
     * in onCreateContextMenu and its handling in onContextItemSelected.
     */
    private boolean alarmEnabled = true;
    /**
     * -1 means unset. onCreate replaces it with the app accent color, which is passed to
     * AppColors.getName for the fallback share text.
     */
    private int appColor = -1;
    /**
     * Tint for active controls, replaced by applyThemeColors. It stays at this initial value when
     * neither a swatch tint nor a toolbar theme supplies one.
     */
    private int activeColor = -536870913;
    private int dimColor = -536870913;
    /**
     * Set when bindService is called and cleared only in onStop after unbinding. It keeps onStart
     * from binding a second time while a connection is still pending.
     */
    private boolean bindRequested = false;
    /**
     * Toggled by the blink runnable on each run, so the time label alternates between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    private boolean cacheBound;
    private boolean notificationEnabled = true;

    private boolean ringtoneEnabled = true;
    private String statusText;
    private boolean serviceBound = false;
    /**
     * Decides in onCreateOptionsMenu whether the share action is pinned to the toolbar or removed.
     */
    private boolean shareActionVisible = true;
    private boolean shareEnabled = true;
    /**
     * Set by beginRefresh when the refresh menu item is not available yet. onCreateOptionsMenu
     * reads it, and it is saved in the instance state.
     */
    private boolean startProgressWhenReady;

    /**
     * Handles the transport and indicator buttons. Play hands the activity playlist to the service
     * and sends the play action with the playlist's current index, or 0 without a playlist. Pause
     * and stop only send their actions, and only when a service is bound.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(currentPlaylist);
                audioService.startPosition = 0;
                Intent playIntent = new Intent(
                        audioService.getPlayAction(),
                        (Uri) null,
                        this,
                        audioService.getClass());
                int index = (currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
                playIntent.putExtra("com.galrotia.lagupramukalengkap.extra.TRACK_INDEX", index);
                playIntent.putExtra("com.galrotia.lagupramukalengkap.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                buildEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(
                        audioService.getPauseAction(),
                        (Uri) null,
                        this,
                        audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(
                        audioService.getStopAction(),
                        (Uri) null,
                        this,
                        audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // When the service plays this playlist, the service moves to the previous track
            // itself. isPlayingThisPlaylist has already ensured that audioService is non-null.
            // Otherwise only the activity playlist's index moves and the list is redrawn, without
            // playing anything.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(
                        audioService.getPrevAction(),
                        (Uri) null, this, audioService.getClass()));
            } else if (currentPlaylist != null) {
                currentPlaylist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(
                        audioService.getNextAction(),
                        (Uri) null,
                        this,
                        audioService.getClass()));
            } else if (currentPlaylist != null) {
                // Same routing as previous: either the service advances, or only the highlighted
                // row moves, with MANUAL as the advance reason.
                currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE. Any value other than
            // SEQUENTIAL turns shuffle off.
            Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // The repeat indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
            // toast for each step.
            Playlist.RepeatMode repeatMode = getRepeatModeSetting();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) from a row being removed, are
        // ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        buildEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's context menu. The group id encodes the action (1 ringtone, 2 notification, 3
     * alarm, 4 share, 6 track info) and the item id carries the row position.
     * onContextItemSelected decodes both. An invalid position gives an empty menu. The ringtone
     * entry also requires hasCellular, matching the check in setRingtoneFor.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (currentPlaylist != null && currentPlaylist.isValidIndex(position)) {
            AudioItem audioItem = currentPlaylist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasCellular()) {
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

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio219550_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Created while the activity is constructed, so it posts to the main thread's looper.
     * showTrackInfo and the loading-dialog paths use it to reach the UI from loader callbacks.
     */
    private final Handler handler = new Handler();

    /**
     * Rotation of the default display, recorded in onCreate. -1 means it was not read.
     */
    private int displayRotation = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;

    /**
     * Whether the options menu keeps the refresh item. It is set when the playlist is expandable
     * and saved in the instance state.
     */
    private boolean needRefreshAction;
    /**
     * Selects the playlist source. True means that the manager service loads, saves and expands
     * the playlist file. False means that onCreate builds it straight from resources. onStop and
     * onRestart act only when it is true.
     */
    private boolean playlistIsExpandable;

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles the return from the system write-settings screen. The result code is ignored and the
     * grant is checked directly. If granted, the stored action continues with the storage
     * permission step. If not, the pending state is dropped. Other request codes go straight to
     * the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingType, pendingTrackIndex);
                }
            } else {
                pendingType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A swatch color of -1 means that none is available, so the controls strip keeps its
     * background. The tint is applied in every case, and a tint of -1 makes applyThemeColors fall
     * back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int tintColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(tintColor);
    }

    @Override
    protected void setContentView() {
        // Uses audio_main as the layout. onCreate then inflates music_controls into the ViewStub
        // that this layout contains.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * True on a fresh launch that did not come from a notification. It is consumed by
     * refreshPlaylistView or onServiceConnected, whichever first sees both a playlist and a bound
     * service.
     */
    private boolean autoPlayFirst;
    /**
     * Track index from the "AutoPlayTrack" intent extra. -1 means no track was requested.
     */
    private int autoPlayTrack = -1;

    /**
     * Keeps the cache service reference. On connect it switches the service to the shared cache
     * file, requests this screen's own cache file and runs a sync, so the row cache states reflect
     * the disk. On disconnect only the bound flag and the helper are cleared.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes the service through serviceReference. The cast requires this
            // connection to be bound only to AudioCacheService, which onStart does.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.switchFile("audio_cache.dat");
            cacheService.requestLoad("Audio219550_cache.dat");
            syncCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheHelper = null;
        }
    };

    /**
     * Reconciles the activity with the bound audio service. It refreshes the controls, starts
     * blinking if this playlist is paused, and then resolves which playlist instance both sides
     * use before running any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            refreshUi();
            if ((audioService != null) && (isPlayingThisPlaylist())) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    startBlink();
                }
            }
            if ((currentPlaylist != null) && (audioService != null)) {
                Playlist svcPlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, takes this screen's playlist
                // without starting playback.
                if ((svcPlaylist == null)
                        || (svcPlaylist.size() == 0)) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else if (currentPlaylist.isSameAs(svcPlaylist)) {
                    currentPlaylist = svcPlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(svcPlaylist);
                    }
                }
                // Evaluated after the reconciliation above. For example, a service paused on
                // another screen's playlist gives true, so a fresh launch plays track 0. A service
                // paused on this playlist gives false and leaves it paused.
                boolean canAutoPlay = (audioService.isStopped())
                        || ((audioService.isPaused()) && (!isPlayingThisPlaylist()));
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayFirst = false;
                }
            }
            // The indicators are refreshed here because the mode lookups can fall back to the
            // service, which has only just become available.
            updateShuffleIndicator(getShuffleModeSetting());
            updateRepeatIndicator(getRepeatModeSetting());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * -1 means that no ringtone action is pending. These two fields carry the action and the track
     * across the confirm dialogs, the settings screen and the permission callbacks. Every exit
     * path of those flows resets them to -1.
     */
    private int pendingType = -1;
    private int pendingTrackIndex = -1;

    @Override
    protected boolean isParentReachable() {
        return parentActivityChecker.isReachable(this,
                "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    private static boolean shouldCheckBundlingAgain = true;
    /**
     * Shared by all instances of this activity and used by isParentReachable.
     */
    private static AndromoActivity.ParentActivityChecker parentActivityChecker =
            new AndromoActivity.ParentActivityChecker();
    private PlaylistManagerReceiver playlistManagerReceiver;
    private Playlist currentPlaylist;
    /**
     * Set when the activity hands over a retained instance across a configuration change, and
     * cleared again in onPause.
     */
    private boolean retainingInstance;
    private SeekBar seekBar;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;

    private Toast toast = null;

    /**
     * Cleared when the cache service disconnects.
     */
    private ProgressTracker cacheHelper;

    // Blinks the current time display to indicate pause
    private BlinkController blinkController =
            new BlinkController(new Runnable() {
                // Runs on each blink tick. When blinkVisible is set, the label is shown, otherwise
                // it is hidden, and the flag is flipped, so consecutive ticks alternate.
                @Override
                public void run() {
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
     * Polls the service position once per second while it is playing. refreshUi starts the chain,
     * and each run reschedules itself only while isPlaying stays true. onStop sets seekBar to
     * null, which ends the chain at the next run.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if ((audioService != null)) {
                int currentPosition;
                if (seekBar != null) {
                    currentPosition = audioService.getPosition();
                    // A -1 position shows "0:00" instead of a formatted time.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }
                    if ((audioService.isPlaying())) {
                        seekBar.postDelayed(Audio219550.this.progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Name of the private preferences file that holds the shuffle and repeat settings.
     */
    private static final String AUDIO_PREFS =
            "com.galrotia.lagupramukalengkap.AudioActivity";

    /**
     * Dialog ids for the legacy showDialog, onCreateDialog and onPrepareDialog flow. The track
     * info and loading dialogs are kept and re-prepared by the activity.
     */
    protected static final int TRACK_INFO_DIALOG_ID = 2;
    protected static final int LOADING_DIALOG_ID = 3;

    /**
     * These values serve as the stored pendingType and as the permission request codes, so
     * onRequestPermissionsResult can switch on them directly.
     */
    private static final int PLAY_RINGTONE = 1;
    private static final int PLAY_NOTIFICATION = 2;
    private static final int PLAY_ALARM = 3;

    /**
     * Request code for the write-settings screen, checked in onActivityResult.
     */
    private static final int WRITE_SETTINGS_PERMISSION = 50;

    /**
     * True for a non-null URI that differs from lastBadHtml. onPrepareDialog uses it to skip the
     * metadata fetch for that stored URI and show an empty result instead.
     */
    private boolean isNewHtml(String html) {
        return ((html != null)
                && (!html.equals(lastBadHtml)));
    }

    /**
     * True only when a service is bound, a playlist exists, and the service's playlist isSameAs
     * this one. Seek handling, previous/next routing and AudioServiceReceiver all depend on it.
     */
    private boolean isPlayingThisPlaylist() {
        return ((audioService != null)
                && (currentPlaylist != null)
                && (currentPlaylist.isSameAs(audioService.getPlaylist())));
    }

    /**
     * Scroll offset of the track info dialog. It is saved in onSaveInstanceState and reapplied in
     * onPrepareDialog, and a new info lookup resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo* texts feed the dialog's sections in onPrepareDialog. They are saved and
     * restored through the bundle, so an open info dialog survives recreation with the same
     * contents.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while the track info dialog should be shown. The dialog's OK and cancel handlers clear
     * it.
     */
    boolean showingTrackInfo;
    /**
     * volatile, because it may be read and written from different threads.
     */
    volatile String lastBadHtml;
    /**
     * Item whose info is being looked up. While it is non-null, onSaveInstanceState stores it, and
     * onCreate treats the lookup as still running.
     */
    AudioItem pendingItem;
    /**
     * The running info loader. The loading dialog's cancel handler and onDestroy cancel it.
     */
    TrackInfoTask infoLoaderTask;
    private View trackInfoView;

    /**
     * Brings each row's cache record in line with the disk, the network policy and the service's
     * playback state, in the background. doInBackground returns whether any record changed, and
     * onPostExecute redraws the list only in that case and only if the task was not cancelled.
     */
    final class CacheSyncTask
            extends AsyncTask {

        Audio219550 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Returns false at once when there is no playlist or no bound cache service, because
            // the service holds every record this pass would update.
            Playlist pl = activity.currentPlaylist;
            boolean changed = false;
            if ((pl != null)
                    && (activity.cacheService != null)) {
                // The policies are read once per pass, so every row is judged against the same
                // streaming and download permissions.
                boolean allowStreaming = NetworkPolicy.isStreamingAllowed();
                boolean allowDownloading = NetworkPolicy.isDownloadingAllowed();
                if (activity.audioService != null) {
                    // When the service plays another playlist, an empty item stands in as the
                    // current one, so no row matches. Rows still marked PLAYING or STREAMING are
                    // then reset to STOPPED below.
                    boolean serviceUsesPlaylist = activity.currentPlaylist.isSameAs(
                            activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (serviceUsesPlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    int count = activity.currentPlaylist.size();
                    for (int i = 0; (i < count) && (!isCancelled()); i++) {
                        AudioItem item = activity.currentPlaylist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentItem = item.matches(currentItem);
                            if (activity.cacheService.isAvailable(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                // A flagged item keeps its cached flag only while caching is
                                // allowed and its file still exists.
                                if (cacheItem.cached) {
                                    if (!(allowStreaming && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.cacheService.setCachedFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state ==
                                        CacheItem.CacheState.DOWNLOADED) {
                                    if (allowStreaming && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setCachedFlag(url, true);
                                    } else {
                                        activity.cacheService.setStatus(
                                                url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading only when downloading is allowed
                                // and the item is downloadable and not a live stream. A queued
                                // item waits while downloading is not allowed.
                                if (allowDownloading && state == CacheItem.CacheState.QUEUED) {
                                    if ((item.isDownloadable()) &&
                                            (!item.type.isLiveStream())) {
                                        activity.cacheService.download(item.uri);
                                    }
                                } else if (((state == CacheItem.CacheState.PLAYING)
                                        || (state == CacheItem.CacheState.STREAMING)) &&
                                        ((!serviceUsesPlaylist) || (!isCurrentItem))) {
                                    activity.cacheService.setStatus(url,
                                            CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item is marked STREAMING or PLAYING according to the
                            // service, or PAUSED when paused. A stopped service leaves the mark as
                            // it is. This step runs even when the cache has no record for the URL.
                            if ((serviceUsesPlaylist) && (isCurrentItem)) {
                                if ((activity.audioService.isPlaying())) {
                                    if ((activity.audioService.isStreaming())) {
                                        activity.cacheService.setStatus(url,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(url,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if ((activity.audioService.isPaused())) {
                                    activity.cacheService.setStatus(url,
                                            CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service, only the cached flag and the DOWNLOADED state
                    // are reconciled. No downloads start and no playback marks change. For
                    // example, a flagged row whose file is missing is unflagged and counted as
                    // changed, while an unchanged row is skipped with continue.
                    int count = activity.currentPlaylist.size();
                    for (int i = 0;
                         (i < count)
                                 && (!isCancelled());
                         i++) {
                        AudioItem item = activity.currentPlaylist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.cacheService.isAvailable(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.cached) {
                                    if (allowStreaming && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setCachedFlag(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (allowStreaming && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setCachedFlag(url, true);
                                    } else {
                                        activity.cacheService.setStatus(
                                                url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // The raw AsyncTask passes results as Object, so the flag is boxed here and cast back
            // in onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object o) {
            Boolean result = (Boolean) o;
            if ((!isCancelled()) && (result)
                    && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Reads the player type, then binds to the audio service with the START action unless it is
     * already bound or a bind is pending, and binds to the cache service. Each receiver is
     * registered only when its field is null, so a repeated onStart without onStop does not
     * register twice. All three use LocalBroadcastManager and receive only in-process broadcasts.
     * The closing refreshUi shows the no-track state until the service connects.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if ((!serviceBound) && (!bindRequested)) {
            bindRequested = true;
            Intent svcIntent = new Intent("com.galrotia.lagupramukalengkap.audio.action.START",
                    (Uri) null, this, AudioService.class);
            svcIntent.putExtra("com.galrotia.lagupramukalengkap.extra.PLAYER_TYPE", 0);
            bindService(svcIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Bind to the track cache; cacheConnection loads this screen's cache and syncs the list.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            // Listens for the five audio service actions that AudioServiceReceiver handles: state,
            // now-playing text, position, track change and error.
            IntentFilter filter = new IntentFilter(BROADCAST_STATE_CHANGED);
            filter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            filter.addAction(BROADCAST_POSITION_CHANGED);
            filter.addAction(BROADCAST_TRACK_CHANGED);
            filter.addAction(BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if ((audioServiceReceiver != null)) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galrotia.lagupramukalengkap.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.galrotia.lagupramukalengkap.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if ((setRingtoneReceiver != null)) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        // Playlist manager answers: loaded, not loaded, saved, expanded and error.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galrotia.lagupramukalengkap.Audio219550.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.galrotia.lagupramukalengkap.Audio219550.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.galrotia.lagupramukalengkap.Audio219550.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.galrotia.lagupramukalengkap.Audio219550.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.galrotia.lagupramukalengkap.Audio219550.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if ((playlistManagerReceiver != null)) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        refreshUi();
    }

    /**
     * Reverses onStart. An expandable playlist is saved first, but only if the manager is not
     * already saving or expanding, so two writes do not overlap. Sync is cancelled, both services
     * are unbound, and bindRequested is reset so that the next onStart binds again. The receivers
     * are removed so that no UI updates arrive while stopped.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if ((playlistIsExpandable) &&
                (!Audio219550_PlaylistManager.isSavingOrExpanding(this))) {
            savePlaylistState();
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
            bindRequested = false;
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
        // Views that refreshUi or setTrackTitle look up again on return. Setting seekBar to null
        // also ends the progressUpdater chain.
        titleView = null;
        seekBar = null;
        // Collapses any refresh progress. If an expansion is still running, onRestart may start it
        // again through expandPlaylist.
        endRefresh();
    }

    /**
     * Default player type, replaced in onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Each context menu entry carries the track position as its item id and the action as its
        // group id, both set in onCreateContextMenu. An item id of -1 is not one of these
        // entries and goes to the superclass.
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        AudioItem audioItem = null;

        boolean canPlayOrWrite;
        // Groups 1 to 3 go to the write-settings screen first when that grant is missing on API 23
        // and later, and to the storage permission step otherwise. A disabled feature breaks out
        // of the switch and still returns true, so the event is consumed without doing anything.
        switch (item.getGroupId()) {
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(PLAY_RINGTONE, trackIndex);
                    } else {
                        requestWriteSettingsPermission(PLAY_RINGTONE, trackIndex);
                    }
                    return true;
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(PLAY_NOTIFICATION, trackIndex);
                    } else {
                        requestWriteSettingsPermission(PLAY_NOTIFICATION, trackIndex);
                    }
                    return true;
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(PLAY_ALARM, trackIndex);
                    } else {
                        requestWriteSettingsPermission(PLAY_ALARM, trackIndex);
                    }
                    return true;
                }
                break;
            // Shares a row as plain text through ACTION_SEND, using buildListeningText with the
            // app-name fallback. A missing playlist or item shows an error toast instead.
            case 4:
                if (shareEnabled) {
                    int errorMessageId = 0;
                    Intent intent = null;
                    if (currentPlaylist != null) {
                        audioItem = currentPlaylist.getItem(trackIndex);
                        if (audioItem != null) {
                            String description = buildListeningText(audioItem);
                            if (description.length() == 0) {
                                description =
                                        getString(R.string.listening_to,
                                                AppColors.getName(this,
                                                        appColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, description);
                        } else {
                            errorMessageId = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        errorMessageId = R.string.error_no_playlist;
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    } else if (errorMessageId != 0) {
                        Toast.makeText(this,
                                errorMessageId,
                                Toast.LENGTH_LONG).show();
                    }
                }
                break;
            // Track info: the item is stored in pendingItem and the loading dialog is shown.
            // onPrepareDialog for LOADING_DIALOG_ID starts the actual loader from pendingItem.
            case 6:
                if (currentPlaylist != null) {
                    audioItem = currentPlaylist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingItem = audioItem;
                        showDialog(LOADING_DIALOG_ID);
                    }
                }
                return true;
            // Download and then play. The play request is wrapped in a PendingIntent that the
            // cache service fires once the download completes.
            case 11:
                if (currentPlaylist != null) {
                    audioItem = currentPlaylist.getItem(trackIndex);
                    if (audioItem == null) {
                        break;
                    }
                    canPlayOrWrite = ((audioItem.isDownloadable())
                            && (!audioItem.type.isLiveStream()));
                    if (canPlayOrWrite) {
                        // Each PendingIntent gets a fresh request code from IdGenerator. With
                        // flags 0, an existing PendingIntent that has the same intent and request
                        // code would be returned with its old extras, so unique codes keep each
                        // track's index and title.
                        int requestCode = IdGenerator.next();
                        Playlist playlist = currentPlaylist;
                        String title = audioItem.title;
                        Intent serviceIntent = new Intent(
                                "com.galrotia.lagupramukalengkap.audio.action.PLAY", (Uri) null,
                                this, AudioService.class);
                        serviceIntent.putExtra("com.galrotia.lagupramukalengkap.extra.TRACK_INDEX", trackIndex);
                        serviceIntent.putExtra("com.galrotia.lagupramukalengkap.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            serviceIntent.putExtra("com.galrotia.lagupramukalengkap.extra.PLAYLIST_ID", playlist.id);
                        }
                        serviceIntent.putExtra("com.galrotia.lagupramukalengkap.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio219550_PlaylistManager.getPackagePrefix());
                        if ((title != null) && (!title.isEmpty())) {
                            serviceIntent.putExtra("com.galrotia.lagupramukalengkap.extra.TITLE", title);
                        }
                        // A second PendingIntent lets the play request reload this screen's
                        // playlist file, and it travels inside the play request as an extra.
                        Intent loadPlaylistIntent = Audio219550_PlaylistManager.createLoadIntent(
                                this, "Audio219550_playlist.json");
                        PendingIntent loadPlaylistPendingIntent = PendingIntent.getService(
                                this, IdGenerator.next(), loadPlaylistIntent, 0);
                        serviceIntent.putExtra("com.galrotia.lagupramukalengkap.extra.PLAYLIST_LOAD_INTENT",
                                loadPlaylistPendingIntent);
                        PendingIntent pendingIntent = PendingIntent.getService(this,
                                requestCode,
                                serviceIntent,
                                0);
                        if (pendingIntent != null) {
                            // A bound cache service receives the download directly. Otherwise a
                            // DOWNLOAD intent with autoplay extras starts the cache service.
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.galrotia.lagupramukalengkap.AudioCache.action.DOWNLOAD",
                                        (Uri) null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.galrotia.lagupramukalengkap.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.galrotia.lagupramukalengkap.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.galrotia.lagupramukalengkap.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                        buildEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;

            // Download only. The bound cache service is used when available, otherwise a DOWNLOAD
            // intent with AUTOPLAY false. Live streams and items that cannot be downloaded are
            // skipped.
            case 12:
                if (currentPlaylist != null) {
                    audioItem = currentPlaylist.getItem(trackIndex);
                    if (audioItem == null) {
                        break;
                    }
                    canPlayOrWrite = ((audioItem.isDownloadable())
                            && (!audioItem.type.isLiveStream()));
                    if (canPlayOrWrite) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.galrotia.lagupramukalengkap.AudioCache.action.DOWNLOAD",
                                (Uri) null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.galrotia.lagupramukalengkap.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.galrotia.lagupramukalengkap.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    }
                }
                return true;

            // Cancelling a download needs a bound cache service. Without one, the event is
            // consumed and nothing happens.
            case 13:
                if ((currentPlaylist != null)
                        && (cacheService != null)) {
                    audioItem = currentPlaylist.getItem(trackIndex);
                    if (audioItem == null) {
                        break;
                    }
                    cacheService.cancelDownload(audioItem.uri);
                }
                return true;
            // Groups 14 and 15 both play the row, the same as a plain row click.
            case 14:
            case 15:
                playTrack(trackIndex);
                buildEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause and stop act only when the service is on this playlist and the index is valid,
            // so another screen's playback is not interrupted.
            case 16:
                canPlayOrWrite = ((audioService != null)
                        && (currentPlaylist != null)
                        && (currentPlaylist.isSameAs(
                        audioService.getPlaylist()))
                        && (currentPlaylist.isValidIndex(trackIndex)));
                if (canPlayOrWrite) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            (Uri) null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                return true;
            case 17:
                canPlayOrWrite = ((audioService != null)
                        && (currentPlaylist != null)
                        && (currentPlaylist.isSameAs(
                        audioService.getPlaylist()))
                        && (currentPlaylist.isValidIndex(trackIndex)));
                if (canPlayOrWrite) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            (Uri) null, this, audioService.getClass());
                    startService(stopIntent);
                }
                return true;
            // Resets a row's saved progress to 0. If the row belongs to the playlist the service
            // is playing, the service also seeks to 0. The cache record's progress is reset
            // whenever the cache service is bound. The list is redrawn only when something was
            // reset.
            case 18:
                boolean resetProgress = false;
                if ((audioService != null) && (currentPlaylist != null)) {
                    if ((currentPlaylist.isSameAs(audioService.getPlaylist()))
                            && (currentPlaylist.isValidIndex(trackIndex))) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress2(currentPlaylist.getUri(trackIndex), 0);
                        }
                        resetProgress = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress2(currentPlaylist.getUri(trackIndex), 0);
                        resetProgress = true;
                    }
                    if (resetProgress) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                return true;
            // Deletes a row's cached file through the bound cache service, or through a DELETE
            // intent to the cache service when it is not bound.
            case 19:
                if (currentPlaylist != null) {
                    audioItem = currentPlaylist.getItem(trackIndex);
                    if (audioItem == null) {
                        break;
                    }
                    if (cacheService != null) {
                        cacheService.delete(audioItem.uri);
                        return true;
                    }
                    Intent deleteIntent = new Intent("com.galrotia.lagupramukalengkap.AudioCache.action.DELETE",
                            (Uri) null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.galrotia.lagupramukalengkap.extra.FROM_URI", audioItem.uri);
                    startService(deleteIntent);
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Sets up the screen. localBroadcastManager must exist before onStart registers receivers. The
     * controls are wired to this activity, the list gets its layout manager, the saved state is
     * restored, and the playlist is then either loaded through the manager or built directly.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio219550_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With an inflated id of View.NO_ID, the inflated root keeps the id from its own
            // layout instead of having one assigned.
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton =
                    (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton =
                    (ImageButton) findViewById(R.id.pause);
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
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appColor == -1) {
            appColor = AppColors.getAccentColor(this);
        }

        boolean gettingTrackInfo = false;
        // gettingTrackInfo becomes true when the info dialog was open or a lookup was pending. It
        // controls the maximum age passed to loadPlaylist below.
        if (bundle != null) {
            gettingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = gettingTrackInfo;
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(this.statusText);
            }
            startProgressWhenReady =
                    bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistIsExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // First-track auto-play applies only on first creation, and not when launched from a
        // notification. Recreation after rotation does not restart playback.
        autoPlayFirst = ((bundle == null) && (!fromNotification));

        // While the playlist manager is busy loading or expanding, wait for
        // its broadcast instead of starting another operation.
        if (!Audio219550_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistIsExpandable =
                    Playlist.isExpandable(this,
                            R.array.Audio219550_track_types,
                            R.array.Audio219550_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                // Load the saved playlist if it is less than a day old; when
                // track info is being restored, accept any saved playlist.
                long maxAgeMillis =
                        (gettingTrackInfo ? 0 : 24 * 60 * 60000);
                loadPlaylist(maxAgeMillis);
            } else {
                // Build the playlist directly from the bundled resources.
                Playlist.PlaylistExpander pe =
                        new Playlist.PlaylistExpander(this);
                pe.id = "Audio219550/playlist_698021_495624_219550";
                pe = pe.fromResources(this,
                        R.array.Audio219550_track_files,
                        R.array.Audio219550_track_titles,
                        R.array.Audio219550_track_descriptions,
                        R.array.Audio219550_track_types);
                pe.source = Playlist.PlaylistSource.AUTOMATIC;
                pe.shuffleMode = getShuffleModeSetting();
                pe.repeatMode = getRepeatModeSetting();
                pe.ownerClassName = getClass().getName();
                currentPlaylist = pe.build();
                // The service may not be bound yet, in which case refreshPlaylistView leaves
                // auto-play to onServiceConnected.
                refreshPlaylistView();
            }
        } else {
            // On first creation while the manager is busy, the flags are computed here. After
            // recreation they already came from the bundle.
            if (bundle == null) {
                this.needRefreshAction =
                        playlistIsExpandable = Playlist.isExpandable(this,
                                R.array.Audio219550_track_types,
                                R.array.Audio219550_track_files);
            }
            // Show refresh progress while the playlist is being expanded.
            if (Audio219550_PlaylistManager.isExpanding(this)) {
                beginRefresh();
            }
        }

        // Routes the hardware volume keys to the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final Display d = wm.getDefaultDisplay();
        if (d != null) {
            displayRotation = d.getRotation();
        }

        // The initial colors come from the toolbar theme, and onToolbarSwatchReady may replace
        // them later.
        applyThemeColors(-1);
    }

    /**
     * Creates the two managed dialogs. The track info view is kept in trackInfoView so that
     * onPrepareDialog can fill it and onSaveInstanceState can read its scroll position. OK and
     * cancel clear showingTrackInfo, so the dialog is not shown again after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                LayoutInflater layoutInflater = LayoutInflater.from(this);
                trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogRef) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;

            case LOADING_DIALOG_ID:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the spinner stops a running loader and removes the dialog, so the
                // next showDialog builds a new one. Without a loader, only the system's own cancel
                // takes place.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogRef) {
                        if (infoLoaderTask != null) {
                            infoLoaderTask.cancel(true);
                            infoLoaderTask = null;
                            pendingItem = null;
                            removeDialog(LOADING_DIALOG_ID);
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

    /**
     * Inflates the options menu. Share is pinned to the toolbar or removed according to
     * shareActionVisible. The refresh item is kept only when needRefreshAction is set, and then
     * any deferred progress request starts here because the item now exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                beginRefresh();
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

    /**
     * Cancelling the loader keeps its result from arriving after destruction. The service
     * reference is dropped along with it.
     */
    @Override
    protected void onDestroy() {
        if (infoLoaderTask != null) {
            infoLoaderTask.cancel(true);
            infoLoaderTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean itemHandled = false;

        // Handles the options menu. Refresh first saves the list position, so refreshPlaylistView
        // can restore it after the expansion. The shuffle items leave itemHandled false, so the
        // superclass also receives them and its result is returned. The repeat items count as
        // handled only when a playlist exists.
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(
                            audioService.getStopAction(),
                            (Uri) null,
                            this,
                            audioService.getClass()));
                }
                itemHandled = true;
                break;

            case R.id.refresh:
                savePositionState();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                itemHandled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                itemHandled = true;
                break;

            // The share text prefers the service's now-playing text when it has a track and the
            // text is not the no_track placeholder, and adds a radio stream's URI after a space.
            // Otherwise the playlist's current item is described. An empty result falls back to
            // the app name.
            case R.id.share:
                String description = "";
                if ((audioService != null)
                        && (audioService.hasTrack())) {
                    String currentTitle = audioService.getNowPlayingText();
                    if ((currentTitle != null) &&
                            (currentTitle.length() > 0) &&
                            (!currentTitle.equals(getString(R.string.no_track)))) {
                        description = getString(R.string.listening_to, currentTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null)
                            && (currentItem.isRadioStation())) {
                        if (description.length() > 0) {
                            description += " ";
                        }
                        description += currentItem.uri;
                    }
                } else if (currentPlaylist != null) {
                    int selectedIndex = currentPlaylist.getCurrentIndex();
                    if (selectedIndex != -1) {
                        AudioItem currentItem = this.currentPlaylist.getCurrentItem();
                        description = buildListeningText(currentItem);
                    }
                }

                if (description.length() == 0) {
                    description =
                            getString(R.string.listening_to,
                                    AppColors.getName(this,
                                            appColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, description);
                startActivity(intent);
                itemHandled = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    itemHandled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    itemHandled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    itemHandled = true;
                }
                break;
        }

        if (!itemHandled) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Saves the list position each time the screen leaves the foreground, so a later
     * refreshPlaylistView scrolls back to it.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePositionState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                // Fills the info dialog from the trackInfo* fields. The artist, album, year,
                // stream and description sections each show their heading, divider and text only
                // when their value is non-empty, and are hidden otherwise. An empty title shows
                // track_has_no_title.
                if ((showingTrackInfo) && (trackInfoView != null)) {
                    String titleValue;
                    TextView titleText =
                            (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        titleValue = getString(R.string.track_has_no_title);
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                            titleValue = trackInfoTitle;
                        }
                        titleText.setText(titleValue);
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Scrolling is posted so that it runs after the new text has been
                                // laid out. An immediate scrollTo would be clamped to the old
                                // content height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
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
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case LOADING_DIALOG_ID:
                // The loading dialog starts the loader for pendingItem. Live streams go to
                // MetadataFetchTask, assets to AssetMetadataTask and anything else to
                // FileMetadataTask; streams reply through showTrackInfo, tags through
                // Audio219550TrackInfoListener.
                if (pendingItem != null) {
                    final AudioItem audioItem = this.pendingItem;
                    boolean isWebStream = audioItem.type.isLiveStream();
                    if ((isWebStream)) {
                        if (isNewHtml(audioItem.uri)) {
                            // Retrieve the track information asynchronously.
                            this.pendingItem = audioItem;

                            MetadataFetchTask loaderTask =
                                    new MetadataFetchTask(new Audio219550StreamInfoListener(this, audioItem));

                            infoLoaderTask = loaderTask;
                            loaderTask.execute(new String[]{audioItem.uri});
                        } else {
                            showTrackInfo(audioItem, TrackResult.empty());
                        }
                    } else {
                        this.pendingItem = audioItem;

                        TrackInfoCallback listener = new Audio219550TrackInfoListener(this, audioItem);

                        boolean isAssetUrl = audioItem.isAsset();
                        if (isAssetUrl) {
                            AssetMetadataTask loaderTask =
                                    new AssetMetadataTask(listener);
                            infoLoaderTask = loaderTask;
                            try {
                                String url = audioItem.uri;
                                String folder = (currentPlaylist != null) ? currentPlaylist.folder : null;
                                // Assets are opened relative to the playlist folder when it is
                                // non-empty. For example, folder "songs" and URI "a.mp3" give
                                // "songs/a.mp3", and an empty or null folder gives "a.mp3".
                                String path = ((folder != null) && (!"".equals(folder)))
                                        ? folder + "/" + url
                                        : url;
                                AssetFileDescriptor afd = getAssets().openFd(path);
                                loaderTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                infoLoaderTask = null;
                                pendingItem = null;
                                // Show the item's own title and description.
                                if (handler != null) {
                                    handler.post(new Audio219550BasicTrackInfoRunnable(this, audioItem));
                                }
                            }
                        } else {
                            FileMetadataTask loaderTask =
                                    new FileMetadataTask(listener);
                            infoLoaderTask = loaderTask;
                            loaderTask.execute(new String[]{audioItem.uri});
                        }
                    }
                } else {
                    // With nothing to load, the loading dialog is removed, with a failure toast. The
                    // removal is posted so it runs after this prepare call returns.
                    if (handler != null) {
                        handler.post(new Audio219550TrackInfoErrorRunnable(this));
                    }
                }
                break;
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat settings each time the
     * menu opens. Any repeat mode other than ONE_TRACK or ALL_TRACKS checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();
                int itemId = (shuffleMode ==
                        Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatModeSetting();
                int itemId;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }
                item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the PLAY_* actions from requestStoragePermission. The action runs
     * only if the first result is a grant. An empty result array, as from an interrupted request,
     * does nothing. The pending state is cleared in every case, including codes passed to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case PLAY_RINGTONE:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFor(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PLAY_NOTIFICATION:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFor(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PLAY_ALARM:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFor(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * For an expandable playlist, onRestart resumes what the manager last did. EXPANDED expands
     * from resources again, and SAVED reloads the file with a one-day maximum age (86,400,000 ms).
     * Any other status changes nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistIsExpandable) {

            AdHelper.refresh();

            PlaylistStatus playlistStatus =
                    Audio219550_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60000L);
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

    /**
     * Records that a retained instance is being handed over. onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info and refresh state that onCreate reads back. pendingItem is saved only
     * during a lookup, because its presence is what onCreate takes as a running lookup. The scroll
     * offset is read from the live dialog view only while it is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if ((showingTrackInfo)
                && (trackInfoView != null)) {
            View scrollView =
                    trackInfoView.findViewById(R.id.scrollview);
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
        outState.putBoolean("StartProgressWhenActionReady",
                startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction",
                needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable",
                playlistIsExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Action strings of the audio service broadcasts that onStart registers for and
     * AudioServiceReceiver compares against.
     */
    private static final String BROADCAST_STATE_CHANGED =
            "com.galrotia.lagupramukalengkap.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED =
            "com.galrotia.lagupramukalengkap.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED =
            "com.galrotia.lagupramukalengkap.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED =
            "com.galrotia.lagupramukalengkap.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR =
            "com.galrotia.lagupramukalengkap.broadcast.ERROR";

    public class AudioCacheServiceReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver
            extends BroadcastReceiver {

        /**
         * Ignores every broadcast unless the service plays this screen's playlist, so another
         * screen's playback never changes these controls.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isPlayingThisPlaylist = isPlayingThisPlaylist();
            if (!isPlayingThisPlaylist) {
                return;
            }
            String stateString;
            if (BROADCAST_STATE_CHANGED.equals(action)) {
                stateString =
                        intent.getStringExtra("com.galrotia.lagupramukalengkap.extra.STATE");
                intent.getIntExtra("com.galrotia.lagupramukalengkap.extra.PLAYER_TYPE", 0);

                // valueOf throws on a missing or unknown state name, so the service must always
                // send this extra with a constant name.
                AudioService.PlaybackState state =
                        AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // Playing runs a full refreshUi to restart the progress chain. Paused starts
                    // the blink. Stopped resets the bar and time, and clears the title unless it
                    // already shows no_track. Preparing takes its title from the service.
                    case Playing:
                        refreshUi();
                        updatePlayPause(true);
                        stopBlink();
                        break;

                    case Paused:
                        updatePlayPause(false);
                        startBlink();
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPause(false);
                        stopBlink();
                        if ((statusText != null) &&
                                (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;

                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPause(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    default:
                        break;
                }
                // Each state change redraws the rows and resyncs the cache states, so the row
                // badges follow playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                syncCache();
            } else if (BROADCAST_POSITION_CHANGED.equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.galrotia.lagupramukalengkap.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                String nowPlayingText =
                        intent.getStringExtra("com.galrotia.lagupramukalengkap.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no_track placeholder. When the service is stopped and
                // the title is something other than no_track, the title is blanked instead of
                // showing a stale name.
                if ((nowPlayingText == null) ||
                        (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else if ((audioService != null)
                        && (audioService.getState() == AudioService.PlaybackState.Stopped)
                        && (statusText != null)
                        && (!statusText.equals(getString(R.string.no_track)))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if (BROADCAST_TRACK_CHANGED.equals(action)) {
                // Nothing to do.
            } else if (BROADCAST_ERROR.equals(action)) {
                String statusMessage =
                        intent.getStringExtra("com.galrotia.lagupramukalengkap.extra.ERROR_MESSAGE");
                if (statusMessage != null) {
                    setTrackTitle(statusMessage);
                }
            }
        }
    }

    public class PlaylistManagerReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // isCurrentPlaylistPlaying is computed before currentPlaylist is replaced, so it
            // compares the service against the old playlist. A service with no playlist counts as
            // playing this one. The loaded playlist takes the stored modes, is synced to the
            // service, shown, saved again, and the UI is refreshed.
            if ("com.galrotia.lagupramukalengkap.Audio219550.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean isCurrentPlaylistPlaying = ((audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || (audioService.getPlaylist().isSameAs(currentPlaylist))));
                Playlist.RepeatMode repeatMode = getRepeatModeSetting();
                Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();

                Playlist pl = Audio219550_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    currentPlaylist = pl;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    syncServicePlaylist(currentPlaylist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleModeSetting());
                    updateRepeatIndicator(getRepeatModeSetting());
                    savePlaylistState();
                    if (isCurrentPlaylistPlaying) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }

                    refreshUi();

                    if ((audioService != null) && (isPlayingThisPlaylist())) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            startBlink();
                        }
                    }
                }
            } else if ("com.galrotia.lagupramukalengkap.Audio219550.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is rebuilt from the bundled resources.
                expandPlaylist();
            } else if ("com.galrotia.lagupramukalengkap.Audio219550.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as the loaded case, without saving again, because the expand
                // request already asked for a save. The refresh progress ends even when no
                // playlist arrived.
                boolean isCurrentPlaylistPlaying = ((audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || (audioService.getPlaylist().isSameAs(currentPlaylist))));
                Playlist.RepeatMode repeatMode = getRepeatModeSetting();
                Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();

                Playlist pl = Audio219550_PlaylistManager.getCurrentPlaylist();

                if (pl != null) {
                    currentPlaylist = pl;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    syncServicePlaylist(currentPlaylist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleModeSetting());
                    updateRepeatIndicator(getRepeatModeSetting());
                    if (isCurrentPlaylistPlaying) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }
                }
                endRefresh();
            } else if ("com.galrotia.lagupramukalengkap.Audio219550.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do.
            } else if ("com.galrotia.lagupramukalengkap.Audio219550.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING needs handling, because it must end the refresh progress
                // started by expandPlaylist. valueOf throws if the status name is not a constant
                // of the enum.
                String statusString = intent.getStringExtra(
                        "com.galrotia.lagupramukalengkap.PlaylistManager.extra.STATUS");
                if ((statusString != null)) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            endRefresh();
                            break;
                        case ERROR_LOADING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.galrotia.lagupramukalengkap.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.galrotia.lagupramukalengkap.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
}
