/*
 * Runs one audio playlist screen that shows the tracks in a RecyclerView and drives playback
 * through a bound AudioService, which it reaches both by direct calls and by started intents. The
 * playlist either comes straight from resource arrays or, when it is expandable, is loaded,
 * expanded and saved by Audio219548_PlaylistManager. That manager answers with local broadcasts
 * that PlaylistManagerReceiver turns into a new playlist, a service update and a list refresh.
 * onStart binds the audio and cache services and registers three receivers, and onStop releases
 * them again. Pending auto-play is consumed by whichever of refreshTrackList or the service
 * connection first has both a playlist and a service. Track details go through dialog 3, a spinner
 * that starts the lookup, and dialog 2, which shows the result.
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
 * Serves as the click listener for its own control buttons and as the row click and context menu
 * listener for PlaylistAdapter. Button work is therefore routed by view id in onClick, and row
 * actions are routed by menu group in onContextItemSelected.
 */
public class Audio219548 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Static, so a single checker serves every instance of this screen; isParentReachable asks it
     * with the key "material".
     */
    private static AndromoActivity.ParentActivityChecker parentChecker = new AndromoActivity.ParentActivityChecker();
    private TextView currentTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Set in onServiceConnected, cleared in onServiceDisconnected and onStop; playTrack uses it to
     * decide between rebinding and a direct updateControls.
     */
    private boolean serviceBound = false;
    /**
     * Set before each bindService call so that a second onStart cannot bind again while a
     * connection is still pending; only onStop clears it.
     */
    private boolean serviceBinding = false;
    private AudioService audioService;
    protected RecyclerView trackList;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private Playlist playlist;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cleared when the cache service disconnects.
     */
    private ProgressTracker cacheSession;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private LocalBroadcastManager broadcastManager;
    /**
     * Mirrors the last text given to setTrackTitle even when the title view is missing; it is
     * saved across recreation and compared against the no_track string by updateControls and the
     * audio receiver before they overwrite the title.
     */
    private String statusText;
    private Toast toast = null;
    /**
     * When true, onCreateOptionsMenu keeps the refresh item; it is set for expandable playlists
     * and saved across recreation.
     */
    private boolean needRefresh;
    /**
     * True when the track resources need the playlist manager (Playlist.isExpandable); it gates
     * the load on onRestart and the save on onStop.
     */
    private boolean playlistExpandable;
    /**
     * Remembers a refresh progress request made before the refresh menu item existed, so
     * onCreateOptionsMenu can replay it.
     */
    private boolean startProgressPending;
    private MenuItem refreshMenuItem;
    /**
     * These four flags start true and are never changed here; each one gates both adding a context
     * menu entry and acting on it.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareShown = true;
    /**
     * At most one sync runs at a time: syncCache cancels the previous task before it starts a new
     * one, and onStop cancels it before the cache service is unbound.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * True only on a fresh start that did not come from a notification; it asks for the first
     * track to start once the list and the service are both ready.
     */
    private boolean autoPlayPending;
    /**
     * Track index from the "AutoPlayTrack" launch extra, or -1 for none; when it is set, it takes
     * precedence over autoPlayPending.
     */
    private int autoPlayTrack = -1;
    /**
     * -1 means the default accent colour is not yet resolved.
     */
    int defaultAccentColor = -1;
    /**
     * Placeholder tints that applyThemeColors replaces in onCreate and again when the toolbar
     * swatch arrives.
     */
    private int accentColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;
    private int toolbarColor;
    /**
     * Display rotation captured once in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * builds the activity, which is where the track info runnables must run.
     */
    private final Handler handler = new Handler();
    /**
     * Content view of dialog 2, inflated in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset from it.
     */
    View trackInfoView;
    /**
     * Vertical scroll of the info dialog; saved under TrackInfoScrollY and reapplied by a posted
     * scrollTo once the description row is laid out.
     */
    int trackInfoScrollY;
    /**
     * The six track info texts are filled by fillShoutcastInfo or by the lookup callbacks, shown
     * by onPrepareDialog and saved across recreation under their TrackInfo keys.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose details are being looked up; its presence after recreation means a lookup was
     * under way, which affects the playlist load age in onCreate.
     */
    AudioItem pendingItem;
    /**
     * The running metadata lookup, kept so the spinner's cancel listener and onDestroy can cancel
     * it; the callbacks clear it before they show a result.
     */
    TrackInfoTask loadTask;
    /**
     * Declared volatile so that a value written on one thread is seen by reads on another;
     * isNewErrorPage compares against it and it is saved under the key LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * True while dialog 2 is meant to be visible; its OK button and its cancel listener clear it,
     * and onCreate restores it.
     */
    boolean showingTrackInfo;
    /**
     * Together with pendingTrackIndex this carries a ringtone request across the settings screen
     * and permission dialogs; -1 in either means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Set when the activity is being recreated for a configuration change and cleared again in
     * onPause.
     */
    private boolean retainingConfig;
    protected LinearLayoutManager layoutManager;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * Only a device that reports PHONE_TYPE_NONE counts as having no phone service; a missing
     * TelephonyManager is treated as having one. The result hides the ringtone menu entry and
     * refuses ringtone type 1.
     */
    private boolean hasPhoneService() {
        TelephonyManager phoneManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if(phoneManager == null || phoneManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            return true;
        }
        return false;
    }

    /**
     * Below API 23 the write settings permission is granted at install time, so this is always
     * true there; from API 23 on the answer comes from Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * Stores the request first, so that onActivityResult, matched on code 50, can resume it after
     * the user returns from the system settings screen.
     */
    private void requestWriteSettingsPermission(final int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri opens the write settings entry for this app itself
                        // rather than the general list.
                        intent.setData(Uri.parse("package:com.galrotia.lagupramukalengkap"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // The negative button and any other choice drop the pending request, so a
                        // later settings result does nothing.
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * One listener serves both buttons, and callers tell them apart by switching on the button
     * value they receive.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Needs WRITE_EXTERNAL_STORAGE before a track can become a ringtone. If it is granted, the
     * work runs at once and the pending state is cleared. If it is missing and a rationale is due,
     * a confirm dialog comes first; otherwise the request goes straight out. In both of those
     * cases the answer arrives in onRequestPermissionsResult under the same request code.
     */
    private void setRingtoneWithPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestCode still holds the request code stored above,
                                // since only the negative and cancel paths reset it.
                                ActivityCompat.requestPermissions(Audio219548.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // The request code passed here is what onRequestPermissionsResult switches on to
                // know which sound type to set.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Request codes map to ringtone types as 1 to 1, 2 to 2 and 3 to 4; for example, an
            // alarm request arrives as code 3 and is set as type 4, which getRingtoneTypeName
            // names as the alarm sound.
            switch(requestCode) {
                case 1:
                    setRingtoneFromTrack(trackIndex, 1);
                    break;
                case 2:
                    setRingtoneFromTrack(trackIndex, 2);
                    break;
                case 3:
                    setRingtoneFromTrack(trackIndex, 4);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 1:
                // The length check comes before grantResults[0] is read, so an empty result array
                // cannot throw.
                if(grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    break;
                }
                setRingtoneFromTrack(pendingTrackIndex, 1);
                break;
            case 2:
                if(grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    break;
                }
                setRingtoneFromTrack(pendingTrackIndex, 2);
                break;
            case 3:
                if(grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    break;
                }
                setRingtoneFromTrack(pendingTrackIndex, 4);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * True only for a non-null string different from lastBadHtml. Before fetching track info the
     * item uri is passed in: with lastBadHtml "a", uri "b" gives true and a fetch runs, while uri
     * "a" gives false and the empty result is shown.
     */
    private boolean isNewErrorPage(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Reuses one Toast, so a rapid series of messages replaces the text on screen instead of
     * queueing; null or empty messages are ignored.
     */
    private void showToast(String message) {
        if(message != null && message.length() > 0) {
            if(toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A value of -1 means that the accent is taken from the toolbar theme's text colour; any other
     * value is used as the accent directly. If the theme attribute cannot be resolved in the -1
     * case, the earlier accent is kept. onCreate calls this with -1, and onToolbarSwatchReady
     * calls it with the swatch colour.
     */
    private void applyThemeColors(int secondaryColor) {
        if(secondaryColor == -1) {
            int themeAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if(themeAttr != 0) {
                secondaryColor = ThemeUtils.getTextColor(ThemeUtils.obtainStyle(this, themeAttr));
                this.accentColor = secondaryColor;
            }
        } else {
            this.accentColor = secondaryColor;
        }
        // The secondary colour starts equal to the accent, so it has a value even when the theme
        // lookup below fails.
        this.secondaryColor = this.accentColor;
        int themeAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if(themeAttr != 0) {
            // The secondary colour is derived from the theme relative to the final accent, so it
            // has to run after the accent is chosen.
            this.secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainStyle(this, themeAttr), this.accentColor);
        }
        // Main controls and time labels take the accent colour; the shuffle and repeat indicators
        // below take the secondary colour, which is their inactive look until the mode icon
        // updates tint them again.
        ImageView playBtn = (ImageView)findViewById(R.id.play);
        if(playBtn != null) {
            playBtn.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView stopBtn = (ImageView)findViewById(R.id.pause);
        if(stopBtn != null) {
            stopBtn.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if(trackTitle != null) {
            trackTitle.setTextColor(this.accentColor);
        }

        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if(currentTime != null) {
            currentTime.setTextColor(this.accentColor);
        }

        ImageView prevBtn = (ImageView)findViewById(R.id.prev);
        if(prevBtn != null) {
            prevBtn.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextBtn = (ImageView)findViewById(R.id.next);
        if(nextBtn != null) {
            nextBtn.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleBtn = (ImageView)findViewById(R.id.indicator_shuffle);
        if(shuffleBtn != null) {
            shuffleBtn.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatBtn = (ImageView)findViewById(R.id.indicator_repeat);
        if(repeatBtn != null) {
            repeatBtn.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if(totalTime != null) {
            totalTime.setTextColor(this.accentColor);
        }
    }

    /**
     * SHUFFLE only switches the tint to the accent colour and keeps the current drawable;
     * SEQUENTIAL and any other value reset the drawable and go back to the secondary tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null) {
            switch(mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist. When SHUFFLE is
     * chosen the activity list is reshuffled, while the service list gets its own shuffle only if
     * there is no activity list or the two are not isSameAs. The choice is saved under
     * PLAYLIST_MODE, where getShuffleMode reads it back.
     */
    private void applyShuffleMode(Playlist.ShuffleMode mode, String message) {
        if(playlist != null) {
            playlist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist svcPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if(svcPlaylist != null) {
            svcPlaylist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE) {
                // A service list that isSameAs the activity list is not shuffled again here.
                if(playlist == null || !svcPlaylist.isSameAs(playlist)) {
                    svcPlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if(edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the next getShuffleMode call already sees the
                // new value; the returned success flag is ignored.
                edit.commit();
            }
        }
        if(message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK is the only mode that uses the repeat-one drawable; ONE_TRACK and ALL_TRACKS use
     * the accent tint, while OFF and the default use the secondary tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if(repeatButton != null) {
            switch(mode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Updates the service first, then the activity playlist, the icon, and the REPEAT_MODE
     * preference that getRepeatMode reads; a null or empty message means no toast, as the options
     * menu calls show.
     */
    private void applyRepeatMode(Playlist.RepeatMode mode, String message) {
        if(audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if(playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if(edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }
        if(message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both icons follow the saved preferences rather than the playlist fields, so they stay
     * correct even before a playlist arrives.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Checks conditions in order: storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and for type 1 the device has phone service. Each failed check
     * shows a long toast. On success SetRingtoneService gets the item, the playlist folder and the
     * type, and reports back by broadcast. Callers here pass only the types 1, 2 and 4 that
     * getRingtoneTypeName accepts.
     */
    private void setRingtoneFromTrack(int trackIndex, int ringtoneType) {
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        if("mounted".equals(Environment.getExternalStorageState())) {
            if(playlist != null) {
                AudioItem item = null;
                if(playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if(item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{getRingtoneTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
                    } else {
                        // Only the phone ringtone, type 1, needs telephony; notification and alarm
                        // sounds are still allowed on devices without phone service.
                        if(!hasPhoneService() && ringtoneType == 1) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.galrotia.lagupramukalengkap.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.galrotia.lagupramukalengkap.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.galrotia.lagupramukalengkap.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{getRingtoneTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case 50:
                if(canWriteSettings()) {
                    if(pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play and pause are shown one at a time. The pause button shows only when the service is
     * playing this screen's own list, so playback of some other list leaves the play button
     * visible here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = isPlaying && isPlayingThisPlaylist();
        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null) {
            if(playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            if(playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Installs the adapter on first use and afterwards swaps its playlist, then scrolls to the
     * saved list position. A pending auto-play fires here only when the service is stopped, or
     * paused on a different list, so a track the user paused in this list is not restarted. The
     * auto-play flags are cleared either way, so auto-play happens at most once.
     */
    private void refreshTrackList() {
        if(trackList != null) {
            if(trackList.getAdapter() == null) {
                trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio219548));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
                if(adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // Reads the activity-private preferences file, which is different from getPrefs;
            // listIndex is written by savePlaybackPosition.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if(prefs != null) {
                int pos = prefs.getInt("listIndex", 0);
                if(layoutManager != null) {
                    layoutManager.scrollToPosition(pos);
                }
            }
            if(playlist != null && audioService != null) {
                // An explicit launch track wins; a plain pending auto-play starts track 0 instead.
                if(autoPlayTrack >= 0) {
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if(audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if(autoPlayPending) {
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if(audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }
    }

    /**
     * Starts a CacheSyncTask that brings the cache states of the list up to date.
     */
    private void syncCache() {
        if(cacheSyncTask != null) {
            // cancel(true) may interrupt the old task; its loop stops at the next isCancelled
            // check, and onPostExecute skips the redraw for it.
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        // doInBackground reads every piece of state through this field, so it must be set before
        // execute.
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    private void startBlinking() {
        if(blinker != null) {
            blinker.start();
        }
    }

    private void stopBlinking() {
        // Visibility is reset because the blinker may have left the current time hidden in the
        // middle of a blink.
        if(blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void setTrackTitle(String text) {
        // statusText is stored before the view lookup, so the value survives even when the title
        // view is not inflated yet.
        statusText = text;
        if(trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if(trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if(totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if(totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if(currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if(currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Reads the saved repeat mode, with OFF as the default. Enum valueOf returns a constant or
     * throws for an unknown name, so the fallback to the playlist, the service and then OFF below
     * runs only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if(repeatMode == null) {
            if(playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if(audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same pattern for the shuffle mode, with SEQUENTIAL as the default name and the same fallback
     * order.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if(shuffleMode == null) {
            if(playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if(audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Shared, named preferences file holding REPEAT_MODE and PLAYLIST_MODE; it is separate from
     * the getPreferences file that stores list position and player state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.galrotia.lagupramukalengkap.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible (which gives -1), so
     * refreshTrackList can scroll back to it; it also stores the playback state and current index.
     * It runs in onPause and before a manual refresh.
     */
    private void savePlaybackPosition() {
        if(layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if(edit != null) {
                    edit.putInt("listIndex", index);
                    if(playlist != null) {
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Asks the playlist manager service to read the saved JSON file; maxAge is in milliseconds.
     * The manager answers by broadcast: PLAYLIST_LOADED installs the list and PLAYLIST_NOT_LOADED
     * falls back to expandPlaylist.
     */
    private void loadPlaylistFile(long maxAge) {
        Intent intent = new Intent("com.galrotia.lagupramukalengkap.Audio219548.PlaylistManager.action.LOAD", null, this, Audio219548_PlaylistManager.class);
        intent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILENAME", "Audio219548_playlist.json");
        intent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The playlist is passed to the manager through the static setLoadedPlaylist before the save
     * intent is started, so the service finds it there instead of in an extra.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.galrotia.lagupramukalengkap.Audio219548.PlaylistManager.action.SAVE", (Uri)null,  this, Audio219548_PlaylistManager.class);
        intent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILENAME", "Audio219548_playlist.json");
        Audio219548_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Builds a playlist shell with id, source, modes and owner, hands it over through
     * setLoadedPlaylist, and passes the resource array ids for the manager to expand from.
     * SAVE_AFTER_EXPANDING asks the manager to write the file as well. Progress stays visible
     * until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.galrotia.lagupramukalengkap.Audio219548.PlaylistManager.action.EXPAND", (Uri)null,  getApplicationContext(), Audio219548_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // Same id as the resource-built playlist in onCreate, so both routes produce lists that
        // can be matched against the service's list.
        expander.id = "Audio219548/playlist_698021_495624_219548";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Audio219548_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILES_RES_ID", R.array.Audio219548_track_files);
        intent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio219548_track_titles);
        intent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio219548_track_descriptions);
        intent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio219548_track_types);
        intent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILENAME", "Audio219548_playlist.json");
        intent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        this.showRefreshProgress();
    }

    /**
     * Despite its name, this is true whenever the service's list isSameAs this screen's list,
     * whether it is playing, paused or stopped.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    // Fills the track info fields from a Shoutcast status result.
    private void fillShoutcastInfo(AudioItem item, TrackResult result) {
        String shoutcastInfo;
        // TrackResult.empty() is compared by reference. For a result with song title "Live" and
        // item title "Song", the title becomes "Song", two line separators, then "Live"; a status
        // of 0 selects the offline text.
        if(result != null && result != TrackResult.empty()) {
            String eol = System.getProperty("line.separator");
            trackInfoTitle = result.getSongTitle().length() > 0 ? item.title + eol + eol + result.getSongTitle() : item.title;
            shoutcastInfo = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + eol + getString(R.string.metadata_current_listeners, new Object[]{result.currentListeners, result.uniqueListeners}) + eol
                    + getString(R.string.metadata_peak_listeners, new Object[]{result.peakListeners}) + eol
                    + getString(R.string.metadata_max_listeners, new Object[]{result.maxListeners}) + eol
                    + getString(R.string.metadata_bitrate, new Object[]{result.bitrate});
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

    void showTrackInfo(final AudioItem item, final TrackResult result) {
        // Task state is cleared at once, so a cancel arriving before the posted work runs finds
        // nothing to cancel.
        loadTask = null;
        pendingItem = null;
        if(handler != null) {
            // The dialog work is posted to the handler so that it runs on the thread that owns the
            // managed dialogs.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The spinner, dialog 3, is removed before dialog 2 opens, so the two are
                    // never shown together.
                    removeDialog(3);
                    fillShoutcastInfo(item, result);
                    // A new result always opens scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewErrorPage(item.uri);
                }
            });
        }
    }

    /**
     * Ends the track info lookup, so a later cancel finds no task.
     */
    void endTrackInfoLookup() {
        loadTask = null;
        pendingItem = null;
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
     * The info dialog opens at its top.
     */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    // Makes the service adopt the newly loaded playlist, keeping the current track where possible.
    private void synchronizePlaylist(Playlist newPlaylist) {
        if(audioService != null && newPlaylist != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if(svcPlaylist != null) {
                Playlist.prepare();
                // If the service still plays a list that does not match the activity's current
                // one, the service keeps it unless it isSameAs the new list. In that case the
                // service's current track is carried over: index 3 is kept when item 3 is the
                // service's current item; otherwise the item is looked up by identity and then by
                // uri, and an index of -1 leaves the new list's position as it was.
                if(!svcPlaylist.matches((Object)playlist)) {
                    if(!svcPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = svcPlaylist.getCurrentIndex();
                    if(index == -1 || !AudioItem.areSame(svcPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if(currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if(index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if(newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Playback state is copied whenever the service had a list, so the adapter can
                // mark the active row.
                newPlaylist.playbackState = audioService.getState();
            }
            // The service always receives the new list, except on the early return above, and
            // restarts from position 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    @Override
    public void onClick(View v) {
        // The listener only acts on non-null views; each case below handles one control from the
        // music bar.
        if(v == null) {
            return;
        }
        switch(v.getId()) {
            case R.id.play:
                if(audioService != null) {
                    // Play hands this screen's list to the service and starts it at the list's
                    // current index, or at 0 when there is no list.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    // Intents use the service's own action strings and class, so the same service
                    // can also be driven while it is bound.
                    Intent intent = new Intent(audioService.getPlayAction(), (Uri)null, this, audioService.getClass());
                    intent.putExtra("com.galrotia.lagupramukalengkap.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.galrotia.lagupramukalengkap.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if(audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), (Uri)null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.stop:
                if(audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), (Uri)null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.prev:
                // When the service is on this list it moves the track itself; otherwise only the
                // local index moves and the rows are redrawn, without starting playback.
                if(isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), (Uri)null, this, audioService.getClass());
                    startService(intent);
                } else if(playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                if(isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), (Uri)null, this, audioService.getClass());
                    startService(intent);
                } else if(playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.indicator_shuffle:
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, while repeat cycles OFF, then
                // ONE_TRACK, then ALL_TRACKS, then back to OFF, each with a toast.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch(repeatMode) {
                    case OFF:
                        applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            default:
                break;
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio219548_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    private static String getEventName() {
        // Evaluates to "audio_event".
        return ("Audio").toLowerCase() + "_event";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Reads the parent class names from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the static checker with the key "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The broadcast manager is obtained first because onStart, which follows onCreate,
        // registers all three receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio219548_activity_title);
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if(stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated music controls keep their own layout id, which
            // onToolbarSwatchReady later looks up as R.id.music_controls.
            stub.setInflatedId(View.NO_ID);
            if(stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The play and pause buttons are cached in fields for updatePlayPauseButtons; the other
        // controls only need their click listener set.
        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null) {
            playButton.setOnClickListener(this);
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if(prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if(nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if(repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        trackList = (RecyclerView)findViewById(R.id.recycler);
        // The recycler must exist in audio_main, since it is used here without a null check;
        // layoutManager is kept for saving and restoring the scroll position.
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);
        // The default accent colour is resolved once.
        if(defaultAccentColor == -1) {
            defaultAccentColor = AppColors.getAccentColor(this);
        }
        boolean gettingTrackInfo;
        if(savedInstanceState != null) {
            // After recreation, the track info texts and refresh flags come back. A restored
            // pendingItem means a lookup was running, so gettingTrackInfo becomes true even if no
            // dialog was showing.
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if(pendingItem != null) {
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
            if(statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }
        Intent intent = getIntent();
        boolean fromNotification;
        if(intent != null) {
            // The launch track is read even after recreation, but a saved state or a notification
            // launch turns off the plain first-track auto-play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        autoPlayPending = savedInstanceState == null && !fromNotification;
        // While the manager is already loading, no second load starts, because the running one
        // will broadcast its result. Otherwise an expandable playlist is loaded from its file, and
        // a fixed playlist is built here from the four resource arrays and shown at once.
        if(!Audio219548_PlaylistManager.isBusyLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio219548_track_types, R.array.Audio219548_track_files);
            if(playlistExpandable) {
                needRefresh = true;
                // 86400000 ms is one day; while the info dialog is showing or a lookup is pending,
                // 0 is passed instead.
                loadPlaylistFile(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio219548/playlist_698021_495624_219548";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio219548_track_files,
                        R.array.Audio219548_track_titles, R.array.Audio219548_track_descriptions,
                        R.array.Audio219548_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshTrackList();
            }
        } else {
            if(savedInstanceState == null) {
                // Only a fresh start recomputes these flags; after recreation the restored values
                // stand.
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio219548_track_types, R.array.Audio219548_track_files);
            }
            if(Audio219548_PlaylistManager.isExpanding(this)) {
                // If the manager is still expanding, the refresh spinner is requested; it waits in
                // startProgressPending until the menu exists.
                showRefreshProgress();
            }
        }
        // Hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null) {
            displayRotation = display.getRotation();
        }
        // -1 takes the colours from the theme until onToolbarSwatchReady supplies the swatch
        // colours.
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the banner again into the same container when the delayed ad load fires.
        AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // A running lookup is cancelled so its callback does not post dialog work to a destroyed
        // activity.
        if(loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Position and state are saved on every pause, so they are current when the activity is
        // recreated or returned to.
        savePlaybackPosition();
        retainingConfig = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch(id) {
            case 2:
                if(showingTrackInfo && trackInfoView != null) {
                    TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if(titleView != null) {
                        String title = null;
                        if(trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            title = trackInfoTitle;
                        } else {
                            title = getString(R.string.track_has_no_title);
                        }
                        titleView.setText(title);
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if(artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if(artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if(artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if(artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if(artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if(albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if(albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if(albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if(albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if(albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if(trackInfoYear != null && trackInfoYear.length() > 0) {
                        if(yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if(yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if(yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if(yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if(yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if(shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if(shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if(shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if(shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if(shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if(descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if(descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if(descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The saved scroll is applied in a posted runnable, after layout, and
                            // only when a description is present.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if(scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if(descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if(descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if(descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
            case 1:
            default:
                break;
            // Starts the metadata fetch that the progress dialog waits for. For live streams, a
            // uri whose status page was last found bad is not fetched again: the empty result is
            // shown at once. Otherwise a fetch runs, and a bad status page records the uri in
            // lastBadHtml. Files and assets are read by separate tasks. Every path ends by
            // removing dialog 3 so the spinner never stays up.
            case 3:
                // pendingItem is set by the track info context entry, group 6, just before
                // showDialog(3), or restored after recreation.
                final AudioItem requestedItem = pendingItem;
                if(requestedItem != null) {
                    if(requestedItem.type.isLiveStream()) {
                        if(isNewErrorPage(requestedItem.uri)) {
                            pendingItem = requestedItem;
                            // Each live stream request gets its own fetch task, with a listener
                            // bound to this activity and item.
                            MetadataFetchTask fetchTask = new MetadataFetchTask(new Audio219548StreamInfoListener(this, requestedItem));
                            loadTask = fetchTask;
                            fetchTask.execute(new String[]{requestedItem.uri});
                        } else {
                            showTrackInfo(requestedItem, TrackResult.empty());
                        }
                    } else {
                        pendingItem = requestedItem;
                        // The callback clears loadTask and pendingItem first so a later cancel has
                        // nothing to cancel. A null result still opens the dialog, with empty
                        // artist, album and year rows, which onPrepareDialog then hides.
                        TrackInfoCallback callback = new Audio219548TrackInfoListener(this, requestedItem);
                        if(requestedItem.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                            loadTask = assetTask;
                            try {
                                String assetPath = requestedItem.uri;
                                String assetFolder = (playlist != null) ? playlist.folder : null;
                                // A non-empty playlist folder is put in front of the asset name:
                                // folder "audio" with uri "a.mp3" opens "audio/a.mp3".
                                if(assetFolder != null && !"".equals(assetFolder)) {
                                    assetPath = assetFolder + "/" + assetPath;
                                }
                                // openFd throws IOException when the asset is missing or stored
                                // compressed, which leads to the catch below.
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            } catch(IOException e) {
                                e.printStackTrace();
                                loadTask = null;
                                pendingItem = null;
                                // The item's own title and description are shown instead.
                                if(handler != null) {
                                    handler.post(new Audio219548BasicTrackInfoRunnable(this, requestedItem));
                                }
                            }
                        } else {
                            FileMetadataTask fileTask = new FileMetadataTask(callback);
                            loadTask = fileTask;
                            fileTask.execute(new String[]{requestedItem.uri});
                        }
                    }
                } else if(handler != null) {
                    // Nothing to look up: the spinner is removed with a failure toast.
                    handler.post(new Audio219548TrackInfoErrorRunnable(this));
                }
        }
    }

    @Override
    protected void onRestart() {
        // Only expandable playlists are refreshed on return. The manager's last status decides the
        // action: EXPANDED expands again from resources, SAVED reloads the file with a one-day
        // age, and any other status does nothing.
        super.onRestart();
        if(playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio219548_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if(status == PlaylistStatus.SAVED) {
                loadPlaylistFile(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained for a configuration change.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // pendingItem is written only when set, because onCreate treats its presence as the sign
        // of an unfinished lookup.
        if(pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if(showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                // The scroll offset is read from the live view while the dialog is showing, and is
                // otherwise left at its last value.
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
        // The refresh flags and the status text are saved so that the menu and title come back
        // unchanged after recreation.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player type preference is read again on every start, so a change made elsewhere
        // applies here.
        streamType = PodcastPreferences.getPlayerType(this);
        // Binding with the START action and BIND_AUTO_CREATE creates the service if needed; the
        // result arrives in serviceConnection.
        if(!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.galrotia.lagupramukalengkap.audio.action.START", (Uri)null,  this, AudioService.class);
            intent.putExtra("com.galrotia.lagupramukalengkap.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }
        // The track cache is bound; cacheConnection loads this screen's cache and syncs the list.
        if(!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        // Each receiver is registered only while its field is null; onStop unregisters it and
        // nulls the field, so registrations never stack up.
        if(audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galrotia.lagupramukalengkap.broadcast.STATE_CHANGED");
            filter.addAction("com.galrotia.lagupramukalengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.galrotia.lagupramukalengkap.broadcast.POSITION_CHANGED");
            filter.addAction("com.galrotia.lagupramukalengkap.broadcast.TRACK_CHANGED");
            filter.addAction("com.galrotia.lagupramukalengkap.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if(audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if(ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galrotia.lagupramukalengkap.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.galrotia.lagupramukalengkap.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if(playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galrotia.lagupramukalengkap.Audio219548.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.galrotia.lagupramukalengkap.Audio219548.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.galrotia.lagupramukalengkap.Audio219548.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.galrotia.lagupramukalengkap.Audio219548.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.galrotia.lagupramukalengkap.Audio219548.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // This can run before the service connects, in which case it shows the stopped, disabled
        // state until onServiceConnected calls it again.
        updateControls();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The expandable playlist is written back on every stop unless the manager is already
        // saving.
        if (playlistExpandable && !Audio219548_PlaylistManager.isBusySaving(this)) {
            savePlaylistFile();
        }

        // The sync task is cancelled before the cache service is unbound, because it reads
        // audioCacheService on its worker thread.
        if(cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // The track cache is unbound.
        if(cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Unbinding clears both binding flags, so the next onStart binds again.
        if(serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if(audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if(ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if(playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The cached title view and seek bar are dropped so they are looked up again after
        // restart, and any refresh progress is collapsed.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if(index == -1) {
            return super.onContextItemSelected(item);
        }
        switch(item.getGroupId()) {
            case 1:
                if(ringtoneEnabled) {
                    if(canWriteSettings()) {
                        setRingtoneWithPermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                return true;
            case 2:
                if(notificationEnabled) {
                    if(canWriteSettings()) {
                        setRingtoneWithPermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                return true;
            case 3:
                if(alarmEnabled) {
                    if(canWriteSettings()) {
                        setRingtoneWithPermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                return true;
            case 4:
                // Share sends a plain text "listening to" line for the selected row; when the
                // label is empty, the app name from AppColors is used instead.
                if(shareEnabled) {
                    Intent intent = null;
                    if(playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if(selectedItem != null) {
                            String drawLabel = null;
                            drawLabel = getNowPlayingText(selectedItem);
                            if(drawLabel.length() == 0) {
                                drawLabel = getString(R.string.listening_to, new Object[]{AppColors.getName(this, defaultAccentColor)});
                            }
                            String message = drawLabel;
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if(intent != null) {
                        startActivity(intent);
                    }
                }
                return true;
            // Track info stores the item and opens spinner dialog 3; the actual lookup is started
            // in onPrepareDialog.
            case 6:
                if(playlist != null) {
                    AudioItem requestedItem = playlist.getItem(index);
                    if(requestedItem != null) {
                        requestedItem.type.isLiveStream();
                        pendingItem = requestedItem;
                        showDialog(3);
                    }
                }
                return true;
            case 11:
                // Download-and-play builds the PLAY intent that the cache service fires once the
                // file is ready. The intent carries the index, the playlist id, the manager
                // prefix, the title and a PendingIntent that reloads the playlist file. Fresh
                // request codes from IdGenerator keep PendingIntents that differ only in extras
                // from being merged into one.
                if(playlist != null) {
                    AudioItem downloadItem = playlist.getItem(index);
                    if(downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
                        int key = IdGenerator.next();
                        Playlist svcPlaylist = playlist;
                        String trackTitle = downloadItem.title;
                        Intent svcIntent = new Intent("com.galrotia.lagupramukalengkap.audio.action.PLAY", (Uri)null, this, AudioService.class);
                        svcIntent.putExtra("com.galrotia.lagupramukalengkap.extra.TRACK_INDEX", index);
                        svcIntent.putExtra("com.galrotia.lagupramukalengkap.extra.PLAYER_TYPE", 0);
                        if(svcPlaylist != null) {
                            svcIntent.putExtra("com.galrotia.lagupramukalengkap.extra.PLAYLIST_ID", svcPlaylist.id);
                        }
                        svcIntent.putExtra("com.galrotia.lagupramukalengkap.extra.PLAYLIST_MANAGER_PREFIX", Audio219548_PlaylistManager.getActionPrefix());
                        if(trackTitle != null && !trackTitle.isEmpty()) {
                            svcIntent.putExtra("com.galrotia.lagupramukalengkap.extra.TITLE", trackTitle);
                        }
                        Intent loadIntent = Audio219548_PlaylistManager.createLoadIntent(this, "Audio219548_playlist.json");
                        svcIntent.putExtra("com.galrotia.lagupramukalengkap.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent startPendingIntent = PendingIntent.getService(this, key, svcIntent, 0);
                        if(startPendingIntent != null) {
                            // A bound cache service is called directly; otherwise the same request
                            // is sent as a started DOWNLOAD intent with the autoplay extras.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(downloadItem.uri, false, true, startPendingIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.galrotia.lagupramukalengkap.AudioCache.action.DOWNLOAD", (Uri)null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.galrotia.lagupramukalengkap.extra.FROM_URI", downloadItem.uri);
                                cacheIntent.putExtra("com.galrotia.lagupramukalengkap.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.galrotia.lagupramukalengkap.extra.AUTOPLAY_INTENT", startPendingIntent);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                return true;
            case 12:
                // Download without play; live streams and items that are not downloadable are
                // skipped.
                if(playlist != null) {
                    AudioItem downloadItem = playlist.getItem(index);
                    if(downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(downloadItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.galrotia.lagupramukalengkap.AudioCache.action.DOWNLOAD", (Uri)null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.galrotia.lagupramukalengkap.extra.FROM_URI", downloadItem.uri);
                            cacheIntent.putExtra("com.galrotia.lagupramukalengkap.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                return true;
            case 13:
                // Cancelling a download needs the bound cache service; there is no intent
                // fallback.
                if(playlist != null && audioCacheService != null) {
                    AudioItem cancelItem = playlist.getItem(index);
                    if(cancelItem != null) {
                        audioCacheService.cancelDownload(cancelItem.uri);
                    }
                }
                return true;
            case 14:
            case 15:
                // Groups 14 and 15 both start the selected track.
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            case 16:
                // Pause and stop only act when the service holds this list and the index is valid;
                // auto-play is turned off first so that the service does not move on by itself.
                if(audioService != null && playlist != null) {
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if(samePlaylist && playlist.isValidIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), (Uri)null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                return true;
            case 17:
                if(audioService != null && playlist != null) {
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if(samePlaylist && playlist.isValidIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), (Uri)null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                return true;
            case 18:
                // Rewind seeks the service to 0 when it holds this list, and resets the cached
                // progress for the row whenever the cache is bound; the rows are redrawn only if
                // one of these happened.
                if(audioService != null && playlist != null) {
                    boolean invalidate = false;
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if(samePlaylist && playlist.isValidIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        invalidate = true;
                    }
                    if(audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(index), 0);
                        invalidate = true;
                    }
                    if(invalidate) {
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            case 19:
                // Deleting the cached file uses the bound service when available and otherwise a
                // started DELETE intent.
                if(playlist != null) {
                    AudioItem deleteItem = playlist.getItem(index);
                    if(deleteItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.delete(deleteItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.galrotia.lagupramukalengkap.AudioCache.action.DELETE", (Uri)null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.galrotia.lagupramukalengkap.extra.FROM_URI", deleteItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                return true;
            case 5:
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch(id) {
            case 2:
                Context ctx = this;
                LayoutInflater factory = LayoutInflater.from(ctx);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                dialog = builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing the info dialog by OK or by cancel clears
                                // showingTrackInfo, so it is not reopened or reloaded after
                                // recreation.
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
                break;

            case 1:
            default:
                return super.onCreateDialog(id);

            case 3:
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel acts only while a task is running. removeDialog discards the
                        // managed dialog, so the next showDialog(3) creates it again and
                        // onPrepareDialog starts a new lookup.
                        if(loadTask != null) {
                            loadTask.cancel(true);
                            loadTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = pd;
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if(shareShown) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if(needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(startProgressPending) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This item always shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // The list position is saved before the refresh so the expanded list reopens at
                // the same row.
                savePlaybackPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.stop:
                if(audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), (Uri)null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.share:
                String drawLabel = "";
                // Share prefers the service's now playing text when it has a track, skipping the
                // no_track placeholder; without a service track it falls back to the current
                // playlist item, and finally to the app name.
                if(audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if(title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        drawLabel = getString(R.string.listening_to, new Object[]{title});
                    }
                    AudioItem selectedItem = audioService.getCurrentItem();
                    if(selectedItem != null) {
                        // Both branches deliberately build the same text. Worked example: title
                        // "T", album "A", no artist, year "Y" gives "T (A, Y)". If the item
                        // is a radio station, " " and the uri are appended. The whole string is then
                        // wrapped in the listening_to format.
                        if(selectedItem.isRadioStation()) {
                            if(drawLabel.length() > 0) {
                                drawLabel = drawLabel + " ";
                            }
                            drawLabel = drawLabel + selectedItem.uri;
                        }
                    }
                } else if(playlist != null && playlist.getCurrentIndex() != -1) {
                    drawLabel = getNowPlayingText(playlist.getCurrentItem());
                }

                if(drawLabel.length() == 0) {
                    drawLabel = getString(R.string.listening_to, new Object[]{AppColors.getName(this, defaultAccentColor)});
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, drawLabel);
                startActivity(intent);
                break;
            case R.id.shuffle_mode_on:
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;
            case R.id.shuffle_mode_off:
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;
            case R.id.repeat_mode_off:
                if(playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_all:
                if(playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_single:
                if(playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    result = false;
                }
                break;
            default:
                result = false;
                break;
        }
        if(!result) {
            if(super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Expands the refresh item's action view right away when the menu exists; otherwise it sets
     * startProgressPending so onCreateOptionsMenu can do it once the menu is built.
     */
    private void showRefreshProgress() {
        boolean flag;
        if(refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            flag = false;
        } else {
            flag = true;
        }
        startProgressPending = flag;
    }

    private void hideRefreshProgress() {
        // Collapsing also clears the pending flag, so a later menu rebuild does not show progress
        // again.
        if(refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressPending = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry that matches the saved modes; any shuffle mode other than
        // SEQUENTIAL checks shuffle_mode_on, and an unknown repeat mode checks repeat_mode_off.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if(shuffleItem != null) {
            SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
            if(shuffleSubMenu != null) {
                int subMenuItemId = R.id.shuffle_mode_off;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if(shuffleMode != Playlist.ShuffleMode.SEQUENTIAL) {
                    subMenuItemId = R.id.shuffle_mode_on;
                }
                MenuItem menuItem = shuffleSubMenu.findItem(subMenuItemId);
                if(menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if(repeatItem != null) {
            SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if(repeatSubMenu != null) {
                int subMenuItemId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch(repeatMode) {
                    case OFF:
                        subMenuItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        subMenuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        subMenuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        subMenuItemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem menuItem = repeatSubMenu.findItem(subMenuItemId);
                if(menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int secondaryColor) {
        if(primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if(layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(secondaryColor);
    }

    /**
     * Builds "title (album, artist, year)" using only the parts that are present, then wraps the
     * whole in the listening_to format. Title "T", album "A", artist "B", year "Y" gives "T (A, B,
     * Y)"; title "T" with only year "Y" gives "T (Y)". Without a title the uri is used, and a null
     * item yields an empty argument.
     */
    private String getNowPlayingText(AudioItem item) {
        String drawLabel = "";
        if(item != null) {
            String title = item.title;
            if(title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                boolean hasAlbumArtistYear = hasAlbum || hasArtist || hasYear;
                drawLabel = title;
                if(hasAlbumArtistYear) {
                    drawLabel = drawLabel + " (";
                    if(hasAlbum) {
                        drawLabel = drawLabel + album;
                        if(hasArtist) {
                            drawLabel = drawLabel + ", " + artist;
                        }
                        if(hasYear) {
                            drawLabel = drawLabel + ", " + year;
                        }
                    } else if(hasArtist) {
                        drawLabel = drawLabel + artist;
                        if(hasYear) {
                            drawLabel = drawLabel + ", " + year;
                        }
                    } else if(hasYear) {
                        drawLabel = drawLabel + year;
                    }
                    drawLabel = drawLabel + ")";
                }
                // Radio stations get their uri appended after a space, so "T (A)" becomes
                // "T (A) " followed by the uri.
                if(item.isRadioStation()) {
                    if(drawLabel.length() > 0) {
                        drawLabel = drawLabel + " ";
                    }
                    drawLabel = drawLabel + item.uri;
                }
            } else {
                String url = item.uri;
                if(url != null && url.length() > 0) {
                    drawLabel = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, new Object[]{drawLabel});
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if(position < 0) {
            return;
        }
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        // Uses the row position as the item id and the action as the group, which
        // onContextItemSelected decodes. The track info entry is added only for a real item, and
        // the ringtone entry only on devices with phone service.
        if(playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if(item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhoneService()) {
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.galrotia.lagupramukalengkap.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if("com.galrotia.lagupramukalengkap.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Accepts only types 1, 2 and 4; anything else throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int id;
        switch(type) {
            case 1:
                id = R.string.ringtone;
                break;
            case 2:
                id = R.string.notification_sound;
                break;
            case 4:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // PLAYLIST_LOADED installs the list read from file, puts the saved modes over the
            // file's modes, syncs it into the service, redraws, and saves it back. Resuming
            // blinking on a paused track keeps the paused display consistent after the swap.
            if("com.galrotia.lagupramukalengkap.Audio219548.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service's list with the
                // previous list; a service without a list also qualifies.
                boolean seekNeeded = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio219548_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    synchronizePlaylist(playlist);
                    refreshTrackList();
                    updateModeIcons();
                    savePlaylistFile();
                    if (seekNeeded) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateControls();
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if("com.galrotia.lagupramukalengkap.Audio219548.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved file could be used, so the list is rebuilt from resources.
                expandPlaylist();
            } else if("com.galrotia.lagupramukalengkap.Audio219548.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // PLAYLIST_EXPANDED follows the same path without saving here, since the expand
                // request asked the manager to save; progress is hidden even if no playlist was
                // delivered.
                boolean seekNeeded = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio219548_PlaylistManager.getLoadedPlaylist();
                if(loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    synchronizePlaylist(playlist);
                    refreshTrackList();
                    updateModeIcons();
                    if(seekNeeded) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshProgress();
            } else if("com.galrotia.lagupramukalengkap.Audio219548.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if("com.galrotia.lagupramukalengkap.Audio219548.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus, because valueOf throws otherwise;
                // only an expand error needs the progress hidden.
                String value = intent.getStringExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.STATUS");
                if(value != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(value);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service instance is taken from the reference held by ServiceBinder, which allows
            // direct calls alongside the started intents.
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            serviceBound = true;
            updateControls();
            if(audioService != null && isPlayingThisPlaylist()) {
                if(audioService.getState() == AudioService.PlaybackState.Paused) {
                    startBlinking();
                }
            }
            // An empty service receives this list. A service already holding the same list is
            // adopted instead, so activity, adapter and service share one object and one current
            // index.
            if(playlist != null && audioService != null) {
                Playlist svcList = audioService.getPlaylist();
                if(svcList == null || svcList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else {
                    if(playlist.isSameAs(svcList)) {
                        playlist = svcList;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter)trackList.getAdapter();
                        if(playlistAdapter != null) {
                            playlistAdapter.setPlaylist(svcList);
                        }
                    }
                }
                // As in refreshTrackList, a pending auto-play here starts only when the service is
                // stopped, or paused on a different list.
                // Whichever path first has both a playlist and a service consumes the flags.
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Auto-play runs only when the service is stopped, or paused on another list; a
                // track the user paused here keeps its place.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !samePlaylist);
                if(autoPlayTrack >= 0) {
                    if(canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if(autoPlayPending) {
                    if(canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
            // Icons are refreshed last because getShuffleMode and getRepeatMode can fall back on
            // the service.
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }

    };

    /**
     * Looks up the seek bar again on each call. While the service holds this list the bar is
     * enabled with the duration as its maximum and the position as its progress, and a position or
     * duration of -1 shows "0:00". Otherwise everything is reset to the no_track state and the
     * rows are redrawn.
     */
    private void updateControls() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar == null) {
            return;
        }
        if(audioService != null && isPlayingThisPlaylist()) {
            seekBar.setEnabled(true);
            if(audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                // The title is overwritten only when no title view is cached, no status is known,
                // or the status is still the no_track placeholder, so a text just set by a
                // broadcast is kept.
                if(trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    String value = audioService.getNowPlayingText();
                    setTrackTitle(value);
                }
                int currentPosition = audioService.getPosition();
                if(currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int totalTime = audioService.getDuration();
                if(totalTime != -1) {
                    setTotalTimeText(TimeFormatter.format(totalTime));
                } else {
                    setTotalTimeText("0:00");
                }
                if(audioService.isPlaying()) {
                    // Starts the once-a-second progress updater while the service is playing.
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags seek, and only when the service holds this list; the time
                    // label follows the drag either way.
                    if(fromUser && audioService != null) {
                        if(isPlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }

                }
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) { }
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) { }
            });
            updatePlayPauseButtons(audioService.isPlaying());
        } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = trackList.getAdapter();
            if(adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Reposts itself every 1000 ms while the service reports playing and stops by itself once it
     * does not; it needs the seek bar field, which onStop clears.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if(audioService != null) {
                if(seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if(currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }

                    if(audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    private void playTrack(int index) {
        // The index is set on the playlist first, and the row item is then read through the
        // adapter, which shows the same playlist.
        if(playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
        AudioItem selectedItem = adapter != null ? (AudioItem)adapter.getItem(index) : null;
        if(selectedItem != null) {
            if(audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), (Uri)null, this, audioService.getClass());
                intent.putExtra("com.galrotia.lagupramukalengkap.extra.TRACK_INDEX", index);
                startService(intent);
                // Clearing the cached title view lets the next updateControls write the new
                // track's title.
                trackTitleView = null;
                // Without a live binding, the play intent is also used to bind, and
                // onServiceConnected then refreshes the controls.
                if(!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, serviceConnection, BIND_AUTO_CREATE);
                } else {
                    updateControls();
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service holds this screen's list, so another
            // list's playback never changes these controls.
            boolean samePlaylist = isPlayingThisPlaylist();
            if(!samePlaylist) {
                return;
            }
            if("com.galrotia.lagupramukalengkap.broadcast.STATE_CHANGED".equals(action)) {
                String value = intent.getStringExtra("com.galrotia.lagupramukalengkap.extra.STATE");
                intent.getIntExtra("com.galrotia.lagupramukalengkap.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlaybackState name, because valueOf throws for null
                // or unknown text.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(value);
                switch(state) {
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    case Preparing:
                        if(audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped resets the bar and the time, and blanks the title unless it already
                    // shows no_track.
                    case Stopped:
                        if(seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                // After every state change the rows are redrawn and the cache states are
                // reconciled again.
                syncCache();
            } else if("com.galrotia.lagupramukalengkap.broadcast.POSITION_CHANGED".equals(action)) {
                if(seekBar != null) {
                    // Only acts once updateControls has found the seek bar, and not after onStop
                    // has cleared it.
                    int currentPosition = intent.getIntExtra("com.galrotia.lagupramukalengkap.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                }
            } else if("com.galrotia.lagupramukalengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String value = intent.getStringExtra("com.galrotia.lagupramukalengkap.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder; while the service is stopped, any
                // other text blanks the title instead, unless the placeholder is already shown.
                if(value == null || value.length() == 0) {
                    value = getString(R.string.no_track);
                } else {
                    if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            value = "";
                        }
                    }
                }
                setTrackTitle(value);
            } else if("com.galrotia.lagupramukalengkap.broadcast.TRACK_CHANGED".equals(action)) {
            } else if("com.galrotia.lagupramukalengkap.broadcast.ERROR".equals(action)) {
                // An error message from the service replaces the title text.
                String value = intent.getStringExtra("com.galrotia.lagupramukalengkap.extra.ERROR_MESSAGE");
                if(value != null) {
                    setTrackTitle(value);
                }
            }
        }
    }

    // Brings the cache states of the playlist's items in line with the files and the player.
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Must be set before execute; every read goes through it on the worker thread.
         */
        Audio219548 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Boolean doInBackground(Void... params) {
            // Reconciles cache records with the files on disk and with the player. A cached flag
            // survives only when streaming is allowed and the file at the cached path exists;
            // when streaming is not allowed the flag is cleared even if the file is there. A
            // DOWNLOADED entry becomes cached when its file exists and otherwise drops back to
            // NONE. The loop stops early once the task is cancelled.
            boolean updated = false;
            if(activity.playlist != null && activity.audioCacheService != null) {
                // Network rules are read once per run, so a change made during the loop applies
                // only to the next sync.
                boolean allowStreaming = NetworkPolicy.isStreamingAllowed();
                boolean downloadAllowed = NetworkPolicy.isDownloadingAllowed();
                boolean samePlaylist = false;
                AudioItem curItem = null;

                if(activity.audioService != null) {
                    samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // With the service on another list, items are matched against
                    // AudioItem.empty() rather than the service's current item.
                    curItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for(int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if(item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        // isCurrentItem marks the service's item.
                        boolean isCurrentItem = item.matches(curItem);
                        // Uris the cache does not know are skipped entirely.
                        if(activity.audioCacheService.isAvailable(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            if(cacheItem.cached) {
                                boolean isCached = false;
                                if(allowStreaming) {
                                    isCached = activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                }
                                if(!isCached) {
                                    activity.audioCacheService.setCachedFlag(uri, false);
                                    updated = true;
                                }
                            } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean isCached = false;
                                if(allowStreaming) {
                                    isCached = activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                }
                                if(isCached) {
                                    activity.audioCacheService.setCachedFlag(uri, true);
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                updated = true;
                            }
                            // The state comes from the snapshot read before the flag changes
                            // above, not from the updated record.
                            CacheItem.CacheState state = cacheItem.state;
                            // Queued items start downloading only while downloading is allowed,
                            // and never for live streams.
                            if(downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                if(item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.download(item.uri);
                                }
                            } else if(state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                if(!samePlaylist || !isCurrentItem) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                        }
                        // The current item's record follows the service: STREAMING or PLAYING
                        // while playing, depending on isStreaming, or PAUSED while paused; a
                        // stopped service leaves it unchanged.
                        if(samePlaylist && isCurrentItem) {
                            if(activity.audioService.isPlaying()) {
                                if(activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    updated = true;
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    updated = true;
                                }

                            } else if(activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                updated = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run; no play state is written.
                    int count = activity.playlist.size();
                    for(int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if(item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        if(activity.audioCacheService.isAvailable(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            if(cacheItem.cached) {
                                boolean isCached = false;
                                if(allowStreaming) {
                                    isCached = activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                }
                                if(!isCached) {
                                    activity.audioCacheService.setCachedFlag(uri, false);
                                    updated = true;
                                }
                            } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean isCached = false;
                                if(allowStreaming) {
                                    isCached = activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                }
                                if(isCached) {
                                    activity.audioCacheService.setCachedFlag(uri, true);
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                updated = true;
                            }
                        }
                    }
                }
            }
            return updated;
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // A cancelled run or a run with no changes skips the redraw.
            boolean updated = result.booleanValue();
            if(!isCancelled() && updated) {
                if(activity.trackList != null) {
                    RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder must be a ServiceBinder.
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheBound = true;
            // The cache service is switched to the shared file before this screen's file is
            // requested, and the sync comes last so it works on the loaded records.
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.requestLoad("Audio219548_cache.dat");
            syncCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the local flags are reset; audioCacheService keeps its last value.
            cacheBound = false;
            cacheSession = null;
        }
    };

    // Toggles the current time display while playback is paused.
    private BlinkController blinker = new BlinkController(new Runnable() {
        // Starts false, so the first tick hides the current time, and each later tick flips it;
        // stopBlinking makes it visible again.
        private boolean blinkState = false;
        @Override
        public void run() {
            if(currentTimeView != null) {
                currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });
}
