/*
 * Drives a screen that lists audio tracks, plays them through a bound AudioService and tracks
 * their download state through a bound AudioCacheService. The playlist comes either straight from
 * resource arrays in onCreate or from the Audio219429_PlaylistManager service, which loads,
 * expands and saves it and answers by local broadcast to PlaylistManagerReceiver. onStart binds
 * both services and registers the receivers, audioConnection reconciles the activity's list with
 * the one the service holds and runs any pending autoplay, and onStop saves, unbinds and
 * unregisters. Because the service may hold a different list, most controls check
 * isPlayingThisPlaylist before sending play, pause, seek or skip intents. Setting a track as a
 * system sound runs through a two-step permission flow whose pending request lives in
 * pendingSoundRequest and pendingTrackIndex.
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
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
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
 * The activity is its own click listener for the player buttons, and also receives row clicks and
 * context-menu requests from PlaylistAdapter, which refreshPlaylistView creates with this activity
 * passed in for each of those roles.
 */
public class Audio219429 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;
    /**
     * Being static, one checker is shared by every instance of this activity; isParentReachable
     * queries it with the "material" key.
     */
    private static AndromoActivity.ParentActivityChecker parentActivityChecker = new AndromoActivity.ParentActivityChecker();

    /**
     * The same file name goes with every load, expand and save request and into createLoadIntent,
     * so all of them read and write one stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio219429_playlist.json";

    /**
     * Holds the primary swatch reported to onToolbarSwatchReady, which also paints the music
     * controls bar with it; a swatch of -1 is never stored here.
     */
    private int toolbarColor;
    /**
     * Mirrors the last text passed to setTrackTitle, even when the title view could not be found,
     * so it survives in the saved instance state; several places compare it with the no_track
     * string to decide whether the title may be replaced or blanked.
     */
    private String statusText;

    /**
     * Null until audioConnection connects and set back to null in onDestroy; whether the service
     * currently plays this screen's list is answered by isPlayingThisPlaylist, not by this
     * reference alone.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set by cacheConnection and cleared in onStop; onStart only binds the cache service while it
     * is false.
     */
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    // Local broadcast manager
    private LocalBroadcastManager localBroadcastManager;

    /**
     * At most one cache task is kept: syncCache cancels the previous one before starting another,
     * and onStop cancels and drops it.
     */
    private PlaylistCacheTask playlistCacheTask;

    // Track info
    private View trackInfoView;
    /**
     * Scroll offset of the track-info dialog; onSaveInstanceState reads it from the dialog only
     * while the dialog is showing, and onPrepareDialog reapplies it once the description has been
     * laid out.
     */
    int trackInfoScrollY;
    /**
     * These texts feed the track-info dialog: applyStreamTrackInfo or a lookup callback fills
     * them, onSaveInstanceState saves each one, and onPrepareDialog shows a section only when its
     * text is non-empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while a track-info lookup is wanted or running; onPrepareDialog for dialog 3 reads
     * it to choose the lookup, and it is saved as a parcelable so a recreated activity still knows
     * a lookup was under way.
     */
    AudioItem pendingItem;
    /**
     * The running lookup task; it is cancelled when the progress dialog is cancelled and in
     * onDestroy, and cleared when a result is shown.
     */
    TrackInfoTask pendingTrackInfoTask;
    /**
     * The stream URL that isNewBadHtmlUrl compares against; it is restored from saved state, and
     * being volatile, every read sees the latest write from any thread.
     */
    volatile String lastBadHtmlUrl;

    /**
     * True when the track resource arrays describe an expandable list; only then does onStop save
     * the list and onRestart reload or expand it.
     */
    private boolean playlistExpandable;
    /**
     * Set in onCreate for a fresh start that did not come from a notification; whichever of
     * onServiceConnected and refreshPlaylistView first has both a playlist and a service acts on
     * it and clears it.
     */
    private boolean autoPlayPending;
    /**
     * Set while the activity hands over a retained instance for recreation and cleared again in
     * onPause.
     */
    private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

    /**
     * The refresh action item, found in onCreateOptionsMenu only when the list can be refreshed;
     * while it is null, showRefreshAction only records a pending request.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a showRefreshAction call made before the menu item existed, so onCreateOptionsMenu
     * can expand the action once the item is built; it is saved across recreation.
     */
    private boolean refreshActionPending;
    /**
     * Decides whether the refresh item stays in the options menu at all; set for expandable lists
     * and saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is up; onPrepareDialog fills the dialog only when it is
     * set, OK or cancel clears it, and onCreate passes a playlist max age of 0 when it was saved
     * as true.
     */
    boolean showingTrackInfo;

    // Playlist
    private Playlist playlist;
    /**
     * Dropped when the cache service disconnects.
     */
    private ProgressTracker cacheListener;

    // Controls
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

    /**
     * -1 means no color has been chosen yet; onCreate replaces it with the accent color, which
     * AppColors.getName turns into the app name used in the fallback share text.
     */
    int iconColor = -1;

    // Pending permission request: request type (1, 2 or 3) and track index
    private int pendingSoundRequest = -1;
    /**
     * Both stay -1 while nothing is pending; the grant, refusal and cancel paths of the permission
     * flow below reset them.
     */
    private int pendingTrackIndex = -1;

    /**
     * Replaced in onStart with the stored player type preference.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // Confirmation toast
    private Toast toast = null;

	// Indicator colors
    private int playColor = -536870913;
    private int buttonColor = -536870913;

    /**
     * serviceBound is true only between onServiceConnected and a disconnect or onStop, while
     * serviceBindRequested is set as soon as bindService is called, so onStart and playTrackAt do
     * not bind a second time while a connection is pending; onStop clears both.
     */
    private boolean serviceBound = false;
	private boolean serviceBindRequested = false;

    /**
     * Feature switches: the first four both hide their entry in onCreateContextMenu and make
     * onContextItemSelected skip the action, and shareMenuEnabled decides whether the options menu
     * keeps its share item.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    // Indicator blinking
    private boolean blinkVisible = false;

    /**
     * Created with the activity, so posted work runs on the main thread; showTrackInfo and the
     * lookup fallbacks in onPrepareDialog use it to reach the dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, read once in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index passed as AutoPlayTrack in the launching intent, or -1; it is tried at most once
     * and reset to -1 whether or not the service was idle enough to play it.
     */
    private int autoPlayTrack = -1;

    /**
     * On connect the service is adopted and the controls redrawn; if the service already holds a
     * non-empty list that isSameAs this one, the activity takes the service's instance so both
     * sides share one current index, while an empty service is given this list instead. Autoplay
     * then starts only when the service is idle. Example: autoPlayTrack is 3 while the service is
     * playing another list, so nothing starts, but the request is still dropped.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries the service through serviceReference; the null checks that follow
            // cover a reference that yields nothing.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            refreshPlayerUi();
            // A paused service on this list restarts the blinking time display, matching what a
            // Paused state broadcast does in AudioServiceReceiver.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // A different list in the service is left alone: the activity keeps its own
                    // list and the service keeps whatever it is doing.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // As in playTrackAt, startPosition is reset to 0 and service autoplay
                        // turned off, leaving any start to the explicit autoplay calls below.
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                // Idle means stopped, or paused on a list other than this one; playing anything,
                // or being paused on this list, blocks autoplay.
                boolean serviceIdle = audioService.isStopped() ||
                        (audioService.isPaused() && !isPlayingThisPlaylist());
                if (autoPlayTrack >= 0) {
                    if (serviceIdle) {
                        playTrackAt(autoPlayTrack);
                    }
                    // The request is cleared whether or not it ran, so a later reconnect does not
                    // replay it.
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (serviceIdle) {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }
            // The indicators follow the saved preferences rather than the service, so they look
            // the same whichever list the service holds.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The cache service is switched to its data file and asked to load this screen's own
            // cache file before syncCache runs, so the task reads entries belonging to this list.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            cacheService.switchFile("audio_cache.dat");
            cacheService.requestLoad("Audio219429_cache.dat");
            syncCache();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Losing the connection also drops the progress listener.
            cacheServiceBound = false;
            cacheListener = null;
        }
    };

    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // Each tick shows the time when the previous tick hid it and hides it otherwise;
            // stopBlinking forces it visible again so stopping during a hidden phase does not
            // leave it hidden.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Updates the seek bar and the current time once a second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 from getPosition means no known position: the bar gets that value and the
                    // text reads 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // The chain continues only while the service plays, so a pause or stop ends it
                    // until refreshPlayerUi posts it again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() { return false; }

	/**
	 * Asks the playlist manager service to read the saved playlist file; the answer arrives as a
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and NOT_LOADED leads to expandPlaylist.
	 * onCreate and onRestart pass 86400000 ms, which is 24 × 60 × 60 × 1000, one day; onCreate
	 * passes 0 when the track-info dialog was open or a lookup was pending.
	 */
	private void loadPlaylist(long maxAgeMillisecs) {
		Intent serviceIntent = new Intent("com.galrotia.lagupramukalengkap.Audio219429.PlaylistManager.action.LOAD", null, this, Audio219429_PlaylistManager.class);
		serviceIntent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		serviceIntent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(serviceIntent);
	}

	/** Export methods */
	private void setTrackAsSound(int trackNumber, int type) {
		// The checks run in a fixed order, storage mounted, playlist present, valid index, not a
		// live stream, and telephony for ringtones, and each failure shows a toast and returns.
		// Only a track passing all of them is sent with the list's folder and the sound type to
		// SetRingtoneService. Callers reach this only after both permissions are in place, through
		// ensureStoragePermission or onRequestPermissionsResult.
		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem item = null;
		if (playlist.isValidIndex(trackNumber)) {
			item = playlist.getItem(trackNumber);
		}
		if (item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
		if (item.type.isLiveStream()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
			return;
		}
		// Only ringtones need telephony; notification and alarm sounds go ahead on devices without
		// it.
		if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}
		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.galrotia.lagupramukalengkap.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.galrotia.lagupramukalengkap.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.galrotia.lagupramukalengkap.SetRingtoneService.RINGTONE_TYPE", type);
		startService(intent);
	}

	/**
	 * Maps the three RingtoneManager types to labels for the error toasts; any other type throws,
	 * and setTrackAsSound, the only caller, is only reached with those three.
	 */
	private String getSoundTypeLabel(int type) {
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	/** Display methods */
	private void playTrackAt(int position) {
		// The list's current index moves first, so a call that cannot play still changes the
		// selection. Playing needs an adapter item at that position and a service reference; the
		// list is then handed to the service and the start goes through a play intent carrying
		// TRACK_INDEX, so the service chooses the track itself.
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if ((adapter != null ? (AudioItem) adapter.getItem(position) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.galrotia.lagupramukalengkap.extra.TRACK_INDEX", position);
			startService(intent);
			// Dropping the cached title view makes setTrackTitle look it up again, and lets
			// refreshPlayerUi replace the title with the service's now-playing text, because that
			// check treats a null view as stale.
			trackTitleView = null;
			// With a reference but no live connection, it binds again with the same play intent
			// and leaves the redraw to onServiceConnected.
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(intent, audioConnection, 1);
				return;
			}
			refreshPlayerUi();
		}
	}

    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * These views are looked up lazily and cached; onStop drops trackTitleView and seekBar, so
     * they are fetched again after the next start.
     */
    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private static String formatTime(int milliseconds) {
        return TimeFormatter.format(milliseconds);
    }

    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

	/**
	 * Publishes a list built from an expander carrying only the id, saved modes and owner class as
	 * the manager's current playlist, then asks the manager service to expand the entries from the
	 * four resource arrays and save the result to the playlist file. The refresh action keeps
	 * spinning until PlaylistManagerReceiver gets PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
	 */
	private void expandPlaylist() {
		Intent serviceIntent = new Intent("com.galrotia.lagupramukalengkap.Audio219429.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio219429_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		// This is the same id string that onCreate gives the list it builds directly from the
		// resources.
		expander.id = "Audio219429/playlist_698021_495624_219429";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getSavedShuffleMode();
		expander.repeatMode = getSavedRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio219429_PlaylistManager.setCurrentPlaylist(expander.build());

		serviceIntent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILES_RES_ID", R.array.Audio219429_track_files);
		serviceIntent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio219429_track_titles);
		serviceIntent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio219429_track_descriptions);
		serviceIntent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio219429_track_types);
		serviceIntent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// Saving after expansion puts the expanded list in the file, where a later loadPlaylist
		// can find it.
		serviceIntent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(serviceIntent);
        showRefreshAction();
    }

	@Override
	protected boolean isParentReachable() {
		return parentActivityChecker.isReachable(this, "material");
    }

	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

	@Override
	protected boolean isToolbarEnabled() { return true; }

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions are ignored; any other position goes through playTrackAt.
		if (position < 0) return;
		playTrackAt(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onDelayedAdLoad() {
        // The banner is loaded into the content ad layout once the base class signals the delayed
        // ad load.
        super.onDelayedAdLoad();
		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadBanner(this, contentAdLayout);
	}

	/**
	 * A null URL is never new, and while no bad URL has been recorded every non-null URL counts as
	 * new. onPrepareDialog uses this to fetch stream metadata only for a URL other than the
	 * recorded one.
	 */
	private boolean isNewBadHtmlUrl(String htmlUrl) {
        return htmlUrl != null && !htmlUrl.equals(lastBadHtmlUrl);
    }

    /**
     * Null or empty messages show nothing; otherwise the one reused Toast gets the new text, so a
     * later mode message replaces the earlier one.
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
	 * Fills the dialog texts for a stream. With a result, a non-empty song title goes on its own
	 * paragraph: item "Radio A" and song "Song B" give "Radio A", two line separators, then "Song
	 * B". The stream block lists status, current and unique listeners, peak, maximum and bitrate
	 * on five lines, where status 0 reads offline and any other value online. Artist, album and
	 * year are always blanked, so those sections stay hidden for streams.
	 */
	private void applyStreamTrackInfo(AudioItem item, TrackResult trackResult) {
		String shoutcast;
		// TrackResult.empty() is compared by reference, so only that exact object counts as no
		// result.
		if (trackResult != null && trackResult != TrackResult.empty()) {
			String s = System.getProperty("line.separator");
			trackInfoTitle = trackResult.getSongTitle().length() > 0 ? item.title + s + s + trackResult.getSongTitle() : item.title;
			shoutcast = new StringBuilder()
					.append(getString(trackResult.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
					.append(s)
					.append(getString(R.string.metadata_current_listeners, trackResult.currentListeners, trackResult.uniqueListeners))
					.append(s)
					.append(getString(R.string.metadata_peak_listeners, trackResult.peakListeners))
					.append(s)
					.append(getString(R.string.metadata_max_listeners, trackResult.maxListeners))
					.append(s)
					.append(getString(R.string.metadata_bitrate, trackResult.bitrate))
					.toString();
		} else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Ends the track info lookup.
	 */
	void endTrackInfoLookup() {
		pendingTrackInfoTask = null;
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
	 * Also called directly from onPrepareDialog with an empty result. The pending fields are
	 * cleared at once and the dialog work is posted to the main-thread handler: the progress
	 * dialog is removed, the texts filled, the scroll reset, and showingTrackInfo set before
	 * showDialog(2), because onPrepareDialog fills the views only while that flag is set.
	 */
	void showTrackInfo(final AudioItem item, final TrackResult trackResult) {
        pendingTrackInfoTask = null;
		pendingItem = null;
		if (handler != null) {
		    handler.post(new Runnable() {
		        @Override
		        public void run() {
		            removeDialog(3);
		            applyStreamTrackInfo(item, trackResult);
		            trackInfoScrollY = 0;
		            showingTrackInfo = true;
		            showDialog(2);
		            isNewBadHtmlUrl(item.uri);
		        }
		    });
		}
	}

    /**
     * SEQUENTIAL and any other mode restore the shuffle icon tinted with buttonColor; SHUFFLE only
     * retints with playColor and keeps whichever icon is set.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            switch (mode) {
                case SEQUENTIAL:
                    Drawable drawable_sequential = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    shuffle.setImageDrawable(drawable_sequential);
                    shuffle.setColorFilter(buttonColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffle.setColorFilter(playColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    Drawable drawable_default = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    shuffle.setImageDrawable(drawable_default);
                    shuffle.setColorFilter(buttonColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The new mode goes to the activity's list, which is reshuffled for SHUFFLE. The service's
     * list gets the mode too, but is reshuffled only when hasSameOrder reports an order different
     * from the activity's list, or when there is no activity list. The mode is then shown, stored
     * under PLAYLIST_MODE where getSavedShuffleMode reads it back, and announced when a message is
     * given.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF and unknown modes show the plain repeat icon in buttonColor; ONE_TRACK switches to the
     * repeat-one icon and ALL_TRACKS keeps the plain icon, both ending tinted with playColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            switch (mode) {
                case OFF:
                    Drawable drawable_off = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeat.setImageDrawable(drawable_off);
                    repeat.setColorFilter(buttonColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    Drawable drawable_one = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    repeat.setImageDrawable(drawable_one);
                    repeat.setColorFilter(playColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    Drawable drawable_all = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeat.setImageDrawable(drawable_all);
                    repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeat.setColorFilter(playColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    Drawable drawable_default = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeat.setImageDrawable(drawable_default);
                    repeat.setColorFilter(buttonColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service gets the mode before the activity's list, then the indicator and the REPEAT_MODE
     * preference follow; since getSavedRepeatMode reads that preference first, the stored value
     * wins over the list's own mode from then on.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both indicators are drawn from the stored modes, not from the list or the service.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getSavedShuffleMode());
        updateRepeatIndicator(getSavedRepeatMode());
    }

    /**
     * Pause is offered only when the service is playing and holds this list; in every other case,
     * including another list playing, the play button shows instead, so once both views exist
     * exactly one of them is visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();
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

    /**
     * Called from the cache task's background thread; a missing cache service or an empty name
     * counts as absent, otherwise the cache service resolves the name to a path and the file is
     * checked on disk.
     */
    private boolean isCachedFileAvailable(String path) {
        return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getFilePath(path)).exists();
    }

    // Hands the given playlist to the service, keeping the playing track selected when it is the same list
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Both callers set playlist to the new list first, so the matches and isSameAs tests below
        // compare the service's list with that same new list.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            // A service with no list simply receives the new one. When the service's list does not
            // match, the new list is handed over only if it isSameAs the service's list; otherwise
            // the method returns and the service keeps its own.
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's current index is kept unless it is -1 or points at an item
                    // other than the one playing; then the playing item is searched in the new
                    // list, first as an item and then by URI. Example: the playing track was at 4
                    // in the old list and sits at 6 after expansion, so the search gives 6 and the
                    // new list selects it.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
                // The new list takes over the service's playback state, so rows and controls show
                // the same state after the swap.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Starts a PlaylistCacheTask that brings the cache states of the list up to date.
     */
    private void syncCache() {
        if (playlistCacheTask != null) {
            playlistCacheTask.cancel(true);
        }
        playlistCacheTask = new PlaylistCacheTask();
        // Cancelling first keeps a single task alive; the task reads the activity's fields
        // directly through this reference.
        playlistCacheTask.activity = this;
        playlistCacheTask.execute();
    }

    /**
     * Puts the bar at 0 and the time at 0:00, leaving the maximum and the total time alone.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void startBlinking() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    /**
     * Does nothing until the time view has been looked up; otherwise it stops the ticks and forces
     * the time visible again.
     */
    private void stopBlinking() {
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * When the service holds this list, the bar is enabled, sized to the track's duration and
     * placed at its position, with -1 becoming 0 and 0:00; the progress updater is posted while
     * playing and a seek listener is attached. In every other case the controls are disabled and
     * reset, the title reads no_track, blinking stops and the rows are redrawn.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title counts as stale when no view is cached, no status text exists, or
                    // the status reads no_track; text set by an error or a stopped state is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String currentTime;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentTime = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTimeText(currentTime);
                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only drags by the user move playback, and only while the service still
                        // holds this list; the time text follows the drag either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(formatTime(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

	/**
	 * The menu item id carries the list position and the group id the action. Groups 1 to 4 and 6
	 * come from onCreateContextMenu: 1 ringtone, 2 notification, 3 alarm, 4 share, 6 track
	 * info. Groups 11 to 19 are download and play, queue, cancel, play, pause, stop, rewind and
	 * delete. An id of -1 goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The row position travels as the menu item id, set by onCreateContextMenu.
		int listIndex = item.getItemId();
		if (listIndex == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		if (groupId != 6) {
			Intent intent = null;
			// Inside the inner switch a plain break falls through to the analytics calls and the
			// return true after it, while break outer skips them to the final return true; either
			// way the item is reported as handled.
			outer:
			switch (groupId) {
				// Setting a sound needs two permissions in turn: with settings already writable it
				// goes straight to the storage check; otherwise it first asks for settings access,
				// and onActivityResult continues to the storage check. Both paths record the
				// request type and row first.
				case 1:
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							ensureStoragePermission(1, listIndex);
						} else {
							ensureWriteSettingsPermission(1, listIndex);
						}
						return true;
					}
					// A disabled feature breaks out and the item is still reported as handled.
					break;
				case 2:
					if (notificationSoundEnabled) {
						if (canWriteSettings()) {
							ensureStoragePermission(2, listIndex);
						} else {
							ensureWriteSettingsPermission(2, listIndex);
						}
						return true;
					}
					break;
				case 3:
					if (alarmSoundEnabled) {
						if (canWriteSettings()) {
							ensureStoragePermission(3, listIndex);
						} else {
							ensureWriteSettingsPermission(3, listIndex);
						}
						return true;
					}
					break;
				case 4:
					// Shares the track's description as plain text; an empty description falls
					// back to the listening_to text with the app name, and a missing list or item
					// only shows an error toast.
					if (shareEnabled) {
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(listIndex);
							if (audioItem != null) {
								String shareText = describeTrack(audioItem);
								if (shareText.length() == 0) {
									shareText = getString(R.string.listening_to, AppColors.getName(this, iconColor));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, shareText);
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
					switch (groupId) {
						case 11:
							// Download then play: a play intent for this row, with player type 0,
							// the playlist id, the manager prefix, the title and a pending intent
							// that reloads the playlist file, is wrapped in a pending intent and
							// handed to the download request for the cache side to fire later.
							// Each pending intent gets its own IdGenerator code, so one made
							// earlier with the same action is not reused. Live streams and
							// non-downloadable items do nothing.
							if (playlist != null) {
								AudioItem audioItem = playlist.getItem(listIndex);
								if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
									int pendingIntentId = IdGenerator.next();
									Playlist currentPlaylist = playlist;
									String title = audioItem.title;
									Intent playIntent = new Intent("com.galrotia.lagupramukalengkap.audio.action.PLAY", null, this, AudioService.class);
									playIntent.putExtra("com.galrotia.lagupramukalengkap.extra.TRACK_INDEX", listIndex);
									playIntent.putExtra("com.galrotia.lagupramukalengkap.extra.PLAYER_TYPE", 0);
									if (currentPlaylist != null) {
										playIntent.putExtra("com.galrotia.lagupramukalengkap.extra.PLAYLIST_ID", currentPlaylist.id);
									}
									playIntent.putExtra("com.galrotia.lagupramukalengkap.extra.PLAYLIST_MANAGER_PREFIX", Audio219429_PlaylistManager.getPrefix());
									if (title != null && !title.isEmpty()) {
										playIntent.putExtra("com.galrotia.lagupramukalengkap.extra.TITLE", title);
									}
									Intent loadIntent = Audio219429_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
									playIntent.putExtra("com.galrotia.lagupramukalengkap.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
									PendingIntent pendingIntent = PendingIntent.getService(this, pendingIntentId, playIntent, 0);
									if (pendingIntent != null) {
										// A bound cache service takes the request directly;
										// without one the DOWNLOAD action starts the cache service
										// with the same pending intent and autoplay turned on.
										if (cacheService != null) {
											cacheService.startDownload(audioItem.uri, false, true, pendingIntent);
											break;
										}
										Intent downloadIntent = new Intent("com.galrotia.lagupramukalengkap.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										downloadIntent.putExtra("com.galrotia.lagupramukalengkap.extra.FROM_URI", audioItem.uri);
										downloadIntent.putExtra("com.galrotia.lagupramukalengkap.extra.AUTOPLAY", true);
										downloadIntent.putExtra("com.galrotia.lagupramukalengkap.extra.AUTOPLAY_INTENT", pendingIntent);
										startService(downloadIntent);
										break;
									}
									Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
									return true;
								}
							}
							break outer;
						case 12:
							// Queues a download without playing; live streams and non-downloadable
							// items are skipped, and an unbound cache service is started with
							// autoplay turned off.
							if (playlist != null) {
								AudioItem audioItem = playlist.getItem(listIndex);
								if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
									if (cacheService != null) {
										cacheService.download(audioItem.uri);
										return true;
									}
									Intent downloadIntent = new Intent("com.galrotia.lagupramukalengkap.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.galrotia.lagupramukalengkap.extra.FROM_URI", audioItem.uri);
									downloadIntent.putExtra("com.galrotia.lagupramukalengkap.extra.AUTOPLAY", false);
									startService(downloadIntent);
									return true;
								}
							}
							break outer;
						case 13:
							// Cancelling needs a bound cache service; without one nothing happens.
							if (playlist != null && cacheService != null) {
								AudioItem audioItem = playlist.getItem(listIndex);
								if (audioItem != null) {
									cacheService.cancelDownload(audioItem.uri);
									return true;
								}
							}
							break outer;
						case 14:
						// Both play entries start the row through playTrackAt.
						case 15:
							playTrackAt(listIndex);
							break;
						case 16:
							// Pause and stop act only on the row the service is currently on
							// within this same list; any other row does nothing.
							if (audioService != null && playlist != null
									&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex)) {
								audioService.startPosition = 0;
								audioService.setAutoPlay(false);
								Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
								startService(pauseIntent);
								return true;
							}
							break outer;
						case 17:
							if (audioService != null && playlist != null
									&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex)) {
								audioService.startPosition = 0;
								audioService.setAutoPlay(false);
								Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
								startService(stopIntent);
								return true;
							}
							break outer;
						case 18:
							// Rewind: on the current row the service seeks to 0 and the stored
							// progress is reset; on any other row only the stored progress is
							// reset, which needs the cache service. The rows are redrawn only when
							// something changed.
							if (audioService != null && playlist != null) {
								boolean updated = false;
								if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex)) {
									audioService.startPosition = 0;
									audioService.setAutoPlay(false);
									audioService.seekTo(0);
									if (cacheService != null) {
										cacheService.setProgress2(playlist.getUri(listIndex), 0);
									}
									updated = true;
								} else if (cacheService != null) {
									cacheService.setProgress2(playlist.getUri(listIndex), 0);
									updated = true;
								}
								if (updated) {
									RecyclerView.Adapter adapter = recyclerView.getAdapter();
									if (adapter != null) {
										adapter.notifyDataSetChanged();
										return true;
									}
								}
							}
							break outer;
						case 19:
							// Delete goes to the bound cache service, or starts it with a DELETE
							// action when unbound.
							if (playlist != null) {
								AudioItem audioItem = playlist.getItem(listIndex);
								if (audioItem != null) {
									if (cacheService != null) {
										cacheService.delete(audioItem.uri);
										return true;
									}
									Intent deleteIntent = new Intent("com.galrotia.lagupramukalengkap.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
									deleteIntent.putExtra("com.galrotia.lagupramukalengkap.extra.FROM_URI", audioItem.uri);
									startService(deleteIntent);
									return true;
								}
							}
							break outer;
						// Groups the switch does not know go to the superclass.
						default:
							return super.onContextItemSelected(item);
					}
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					return true;
			}
		} else if (playlist != null) {
			AudioItem audioItem = playlist.getItem(listIndex);
			if (audioItem != null) {
				audioItem.type.isLiveStream();
				// The item is parked in pendingItem and dialog 3 shown; its onPrepareDialog
				// chooses and starts the lookup.
				pendingItem = audioItem;
				showDialog(3);
			}
		}
		return true;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, int position) {
		AudioItem audioItem;
		// Entries are offered only for a valid row; track info needs a non-null item, and the
		// ringtone entry also needs telephony. Each entry carries the row as its id and the action
		// as its group, which onContextItemSelected reads back.
		if (playlist != null && playlist.isValidIndex(position)) {
			audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int viewId = v.getId();
			// Play hands the whole list to the service and starts the list's current index, or 0
			// with no list; pause and stop need only a service reference.
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.galrotia.lagupramukalengkap.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.galrotia.lagupramukalengkap.extra.PLAYER_TYPE", 0);
					startService(intent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else {
				if (viewId == R.id.pause) {
					if (audioService != null) {
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
					}
				} else {
					if (viewId == R.id.stop) {
						if (audioService != null) {
							Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(stopIntent);
						}
					} else {
						// Previous and next drive the service when it holds this list; otherwise
						// they only move the list's own selection and redraw the rows, so nothing
						// starts playing.
						if (viewId == R.id.prev) {
							if (isPlayingThisPlaylist()) {
								Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
								startService(prevIntent);
							} else {
								if (playlist != null) {
									playlist.previous();
									RecyclerView.Adapter adapter = recyclerView.getAdapter();
									if (adapter != null) {
										adapter.notifyDataSetChanged();
									}
								} else {
									Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
								}
							}
						} else {
							if (viewId == R.id.next) {
								if (isPlayingThisPlaylist()) {
									Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
									startService(nextIntent);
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
							} else {
								// Shuffle toggles between SEQUENTIAL and SHUFFLE starting from the
								// stored mode, not the list's.
								if (viewId == R.id.indicator_shuffle) {
								    Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
									if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
								        shuffleMode = Playlist.ShuffleMode.SHUFFLE;
								    } else {
										shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
									}
									String shuffleMessage;
								    shuffleMessage = shuffleMode == Playlist.ShuffleMode.SHUFFLE ? getString(R.string.audio_shuffle_is_on) : getString(R.string.audio_shuffle_is_off);
									setShuffleMode(shuffleMode, shuffleMessage);
								} else {
									// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; an
									// unknown stored mode returns without any change.
									if (viewId == R.id.indicator_repeat) {
									    String message = null;
										Playlist.RepeatMode repeatMode = getSavedRepeatMode();
									    switch (repeatMode) {
									        case OFF:
									            repeatMode = Playlist.RepeatMode.ONE_TRACK;
									            message = getString(R.string.repeating_current_song);
									            break;
									        case ONE_TRACK:
									            repeatMode = Playlist.RepeatMode.ALL_TRACKS;
									            message = getString(R.string.repeating_all_songs);
									            break;
									        case ALL_TRACKS:
									            repeatMode = Playlist.RepeatMode.OFF;
									            message = getString(R.string.repeat_is_off);
									            break;
									        default:
									            return;
									    }

									    setRepeatMode(repeatMode, message);
								    }
								}
							}
						}
					}
				}
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request codes 1 to 3 are the request types that ensureStoragePermission passes to
		// requestPermissions; an empty result array counts as not granted. The pending request is
		// cleared after any result, including codes handled by the superclass.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == 0) {
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == 0) {
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == 0) {
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingSoundRequest = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 50 is the write-settings screen started from ensureWriteSettingsPermission. If
		// settings became writable, the saved request continues to the storage check; otherwise it
		// is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingSoundRequest != -1 && pendingTrackIndex != -1) {
					ensureStoragePermission(pendingSoundRequest, pendingTrackIndex);
				}
			} else {
		        pendingSoundRequest = -1;
		        pendingTrackIndex = -1;
		    }
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected String getActivityTitleForAnalytics() { return getString(R.string.Audio219429_activity_title); }

	@Override
	protected String getActivityTypeForAnalytics() { return "Audio"; }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// With sharing enabled the share item goes on the toolbar with its icon; otherwise it is
		// removed.
		if (shareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(2);
				if (item != null) {
					item.setShowAsAction(2);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only when needRefreshAction is set; a showRefreshAction that
		// came before the menu existed is replayed here now that the item is known.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshActionPending) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected void onDestroy() {
		// A running lookup is cancelled and the service reference dropped before the base class
		// tears down.
		if (pendingTrackInfoTask != null) {
			pendingTrackInfoTask.cancel(true);
			pendingTrackInfoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean handled = false;
	    switch (item.getItemId()) {
	        // With a service track, the now-playing text is shared unless it reads no_track, and a
	        // radio station adds its URI; this holds even when the service plays another list.
	        // Without a service track, the list's current item is described, and an empty text
	        // falls back to listening_to with the app name.
	        case R.id.share:
	            String shareText = "";
	            if (audioService != null && audioService.hasTrack()) {
		            String trackTitle = audioService.getNowPlayingText();
			        if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
			            shareText = getString(R.string.listening_to, trackTitle);
			        }
			        AudioItem audioItem = audioService.getCurrentItem();
			        if (audioItem != null && audioItem.isRadioStation()) {
			            if (shareText.length() > 0) {
			                shareText = shareText + " ";
			            }
			           shareText = shareText + audioItem.uri;
			        }
	            } else {
		            if (playlist != null && playlist.getCurrentIndex() != -1) {
		 	           shareText = describeTrack(playlist.getCurrentItem());
		            }
	            }

	            if (shareText.length() == 0) {
		            shareText = getString(R.string.listening_to, AppColors.getName(this, iconColor));
	            }
	            Intent intent = new Intent(Intent.ACTION_SEND);
	            intent.setType("text/plain");
	            intent.putExtra(Intent.EXTRA_TEXT, shareText);
	            startActivity(intent);
	            handled = true;
	            break;
	        case R.id.stop:
	            handled = true;
	            if (audioService != null) {
			        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
		        }
	            break;
	        case R.id.goto_current_track:
	            handled = true;
	            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
	            break;
	        case R.id.repeat_mode_off:
	            if (playlist != null) {
	                setRepeatMode(Playlist.RepeatMode.OFF, null);
	                handled = true;
		        }
	            break;
	        case R.id.repeat_mode_single:
	            if (playlist != null) {
	                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
	                handled = true;
	            }
	            break;
	        case R.id.repeat_mode_all:
	            if (playlist != null) {
			       setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
	               handled = true;
	            }
	            break;
	        // The shuffle items leave handled false, so the superclass also sees them and its
	        // answer becomes the result.
	        case R.id.shuffle_mode_off:
	            handled = false;
	            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
	            break;
	        case R.id.shuffle_mode_on:
	            handled = false;
	            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
	            break;
	        // Refresh records the scroll state first, then expands the list again from the
	        // resources.
	        case R.id.refresh:
	            handled = true;
	            savePlaylistState();
	            expandPlaylist();
	            getAnalyticsEventName();
	            getActivityTitleForAnalytics();
	            break;
	        default:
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

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Each time the menu opens, the submenu entries matching the stored shuffle and repeat
		// modes are checked; an unknown repeat mode checks the OFF entry.
		MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenu != null) {
			SubMenu subMenu = shuffleMenu.getSubMenu();
			if (subMenu != null) {
				MenuItem shuffleChecked = subMenu.findItem(getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (shuffleChecked != null) {
					shuffleChecked.setChecked(true);
				}
			}
		}
		MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
		if (repeatMenu != null) {
			SubMenu subMenu = repeatMenu.getSubMenu();
			if (subMenu != null) {
				int repeatModeItemId;
				switch (getSavedRepeatMode()) {
					case OFF:
						repeatModeItemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						repeatModeItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						repeatModeItemId = R.id.repeat_mode_all;
						break;
					default:
						repeatModeItemId = R.id.repeat_mode_off;
						break;
				}
				MenuItem repeatChecked = subMenu.findItem(repeatModeItemId);
				if (repeatChecked != null) {
					repeatChecked.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
        switch (id) {
            // Dialog 2 is the track-info dialog; its view is kept in trackInfoView so
            // onPrepareDialog and onSaveInstanceState can reach its fields, and OK or cancel
            // clears showingTrackInfo.
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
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
            // Dialog 3 is the indeterminate progress shown during a lookup; cancelling it stops a
            // running task and removes the dialog so it is built afresh the next time.
            case 3:
                final ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (pendingTrackInfoTask != null) {
                            pendingTrackInfoTask.cancel(true);
                            pendingTrackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Managed dialogs come through here before each showing. Dialog 2 is filled only while
        // showingTrackInfo is set: the title falls back to track_has_no_title, and each of artist,
        // album, year, stream and description shows its heading, line and text when its text is
        // non-empty and hides all three otherwise. Dialog 3 starts the lookup for pendingItem.
        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        String title = trackInfoTitle;
                        titleView.setText(title != null && title.length() > 0 ? title : getString(R.string.track_has_no_title));
                    }
                    boolean artistMatched = false;
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(0);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(0);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(0);
                        }
                        artistMatched = true;
                    }
                    if (!artistMatched) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(8);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(8);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(8);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    boolean albumMatched = false;
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(0);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(0);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(0);
                        }
                        albumMatched = true;
                    }
                    if (!albumMatched) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(8);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(8);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(8);
                        }
                    }
                    boolean yearMatched = false;
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(0);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(0);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(0);
                        }
                        yearMatched = true;
                    }
                    if (!yearMatched) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(8);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(8);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(8);
                        }
                    }
                    boolean shoutcastMatched = false;
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(0);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(0);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(0);
                        }
                        shoutcastMatched = true;
                    }
                    if (!shoutcastMatched) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(8);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(8);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(8);
                        }
                    }
                    boolean matched = false;
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(0);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(0);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(0);
                            // The saved offset is applied in a post, so it runs after the new text
                            // has been laid out; the offset is only restored when a description is
                            // shown.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                        matched = true;
                    }
                    if (!matched) {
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
                    return;
                }
                return;
            case 3:
                final AudioItem audioItem = pendingItem;
                if (audioItem != null) {
                    // Live streams fetch stream metadata only for a URL other than the recorded
                    // one; otherwise the dialog opens at once with the empty result, so only the
                    // item's title and description appear.
                    if (audioItem.type.isLiveStream()) {
                        String trackUri = audioItem.uri;
                        if (isNewBadHtmlUrl(trackUri)) {
                            pendingItem = audioItem;
                            MetadataFetchTask task = new MetadataFetchTask(new TrackMetadataListener(this, audioItem));
                            pendingTrackInfoTask = task;
                            task.execute(trackUri);
                            return;
                        }
                        showTrackInfo(audioItem, TrackResult.empty());
                        return;
                    }
                    pendingItem = audioItem;
                    TrackInfoCallback metadataCallback = new TrackInfoLoadedCallback(this, audioItem);
                    // Assets are opened through the asset manager with the list's folder prefixed
                    // when set; for example folder "songs" and URI "a.mp3" give "songs/a.mp3".
                    if (audioItem.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(metadataCallback);
                        pendingTrackInfoTask = assetTask;
                        try {
                            String assetPath = audioItem.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                assetPath = folder + "/" + assetPath;
                            }
                            assetTask.execute(getAssets().openFd(assetPath));
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTrackInfoTask = null;
                            pendingItem = null;
                            // The item's own title and description are shown instead.
                            if (handler != null) {
                                handler.post(new EmptyTrackInfoRunnable(this, audioItem));
                                return;
                            }
                            return;
                        }
                    }
                    // Every other item goes to FileMetadataTask with its URI.
                    FileMetadataTask fileTask = new FileMetadataTask(metadataCallback);
                    pendingTrackInfoTask = fileTask;
                    fileTask.execute(audioItem.uri);
                    return;
                }
                // With no pending item an error runnable is posted instead of a lookup.
                if (handler != null) {
                    handler.post(new TrackInfoErrorRunnable(this));
                    return;
                }
                return;
            default:
                return;
        }
    }

	@Override
	protected void onPause() {
		super.onPause();
		// Leaving the screen stores the scroll position, the playback state and the current track
		// in the activity's preferences.
		savePlaylistState();
		retainingInstance = false;
	}

	@Override
	protected void onRestart() {
        super.onRestart();
		// Only expandable lists are revisited: an EXPANDED status expands again, SAVED reloads the
		// file with a one-day max age, and any other status leaves the list as it is.
		if (playlistExpandable) {
		    AdHelper.refresh();
		    PlaylistStatus status = Audio219429_PlaylistManager.readStatus(this);
		    if (status == PlaylistStatus.EXPANDED) {
			    expandPlaylist();
			    return;
		    } else if (status == PlaylistStatus.SAVED) {
		        loadPlaylist(86400000L);
	        }
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
		outState.putString("LastBad7Html", lastBadHtmlUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the dialog only while it is showing; otherwise no offset
		// is saved and onCreate restores 0.
		if (showingTrackInfo) {
		    if (trackInfoView != null) {
			    View scrollView = trackInfoView.findViewById(R.id.scrollview);
			    if (scrollView != null) {
			    	trackInfoScrollY = scrollView.getScrollY();
			    	outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			    }
		    }
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshActionPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		// Binds the audio service with the START action unless a binding exists or is already
		// pending; onServiceConnected then reconciles the lists.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent("com.galrotia.lagupramukalengkap.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.galrotia.lagupramukalengkap.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, 1);
		}
		// Bind to the track cache; cacheConnection loads this screen's cache and syncs the list
		if (!cacheServiceBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver field is null only while unregistered, so repeated starts register each
		// receiver once and onStop can undo each step.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.galrotia.lagupramukalengkap.broadcast.STATE_CHANGED");
			filter.addAction("com.galrotia.lagupramukalengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.galrotia.lagupramukalengkap.broadcast.POSITION_CHANGED");
			filter.addAction("com.galrotia.lagupramukalengkap.broadcast.TRACK_CHANGED");
			filter.addAction("com.galrotia.lagupramukalengkap.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.galrotia.lagupramukalengkap.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.galrotia.lagupramukalengkap.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.galrotia.lagupramukalengkap.Audio219429.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.galrotia.lagupramukalengkap.Audio219429.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.galrotia.lagupramukalengkap.Audio219429.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.galrotia.lagupramukalengkap.Audio219429.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.galrotia.lagupramukalengkap.Audio219429.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// This first redraw uses whatever service reference is still held; onServiceConnected
		// redraws again once the binding completes.
		refreshPlayerUi();
	}

    @Override
    protected void onStop() {
        super.onStop();
	    // An expandable list is saved unless the manager is already saving or expanding, then the
	    // cache task, both bindings and all three receivers are released in turn.
	    if (playlistExpandable && !Audio219429_PlaylistManager.isSavingOrExpanding(this)) {
		    savePlaylist();
	    }
		if (playlistCacheTask != null) {
			playlistCacheTask.cancel(true);
			playlistCacheTask = null;
		}
		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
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
        // Cached views are dropped so the next start looks them up again, and the refresh action
        // is collapsed.
        trackTitleView = null;
        seekBar = null;
	    hideRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(int primarySwatch, int detailColor) {
        // A -1 primary swatch keeps the current toolbar and controls color; the detail color is
        // passed on to applyToolbarTheme either way.
        if (primarySwatch != -1) {
            toolbarColor = primarySwatch;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(detailColor);
    }

    /**
     * playColor comes from the given color or the toolbar theme, and stays as it was if the theme
     * cannot be resolved; buttonColor is then the theme's secondary text color with playColor as
     * fallback. Transport buttons, title and times take playColor, while the shuffle and repeat
     * indicators take buttonColor until updateModeIndicators recolors them.
     */
    private void applyToolbarTheme(int toolbarSwatchIconColor) {
        // -1 means: take the icon color from the toolbar theme
        if (toolbarSwatchIconColor == -1) {
            int themeResource = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResource != 0) {
                toolbarSwatchIconColor = ThemeUtils.getTextColor(ThemeUtils.obtainStyle(this, themeResource));
                playColor = toolbarSwatchIconColor;
            }
        } else {
            playColor = toolbarSwatchIconColor;
        }
        buttonColor = playColor;
        int themeResource = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResource != 0) {
            buttonColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainStyle(this, themeResource), playColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(playColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(playColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(playColor);
        }
        TextView current = (TextView) findViewById(R.id.time_current);
        if (current != null) {
            current.setTextColor(playColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(playColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(playColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(buttonColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(buttonColor, PorterDuff.Mode.SRC_IN);
        }
        TextView total = (TextView) findViewById(R.id.time_total);
        if (total != null) {
            total.setTextColor(playColor);
        }
    }

	@Override
	protected void onUserLeaveHint() {}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // The local broadcast manager is fetched before anything else, because onStart registers
        // and onStop unregisters receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio219429_activity_title);

        // Audio controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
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

		if (iconColor == -1) {
			iconColor = AppColors.getAccentColor(this);
		}

        // A lookup counts as pending when the dialog was showing or a lookup item was saved; this
        // lowers the playlist max age below.
        boolean trackInfoPending = false;
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
	        this.showingTrackInfo = trackInfoPending;
            lastBadHtmlUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoPending = true;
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
	        refreshActionPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
	        needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
	        playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

		boolean fromNotification = false;
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
        // Autoplay is wanted only on a fresh start that did not come from a notification; restored
        // or notification starts leave the service as it is.
        autoPlayPending = savedInstanceState == null && !fromNotification;
        // While the manager is busy the list arrives later by broadcast; on a fresh start the
        // expandable flags are worked out here, and the refresh action shows while the manager is
        // expanding.
        if (Audio219429_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                boolean hasExpandable = Playlist.isExpandable(this, R.array.Audio219429_track_types, R.array.Audio219429_track_files);
                playlistExpandable = hasExpandable;
                needRefreshAction = hasExpandable;
            }
            if (Audio219429_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        } else {
            boolean hasExpandable = Playlist.isExpandable(this, R.array.Audio219429_track_types, R.array.Audio219429_track_files);
            playlistExpandable = hasExpandable;
            if (hasExpandable) {
                needRefreshAction = true;
                // Example: a fresh start with no dialog gives 86400000 ms, one day; a saved open
                // dialog or pending lookup gives 0.
                long expandedPlaylistMaxAge = !this.showingTrackInfo && !trackInfoPending ? 86400000L : 0L;
                loadPlaylist(expandedPlaylistMaxAge);
            } else {
                // A list without expandable entries is built directly from the four resource
                // arrays with the stored modes and shown at once, with no manager round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio219429/playlist_698021_495624_219429";
                Playlist.PlaylistExpander trackExpander = expander.fromResources(this, R.array.Audio219429_track_files, R.array.Audio219429_track_titles, R.array.Audio219429_track_descriptions, R.array.Audio219429_track_types);
                trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                trackExpander.shuffleMode = getSavedShuffleMode();
                trackExpander.repeatMode = getSavedRepeatMode();
                trackExpander.ownerClassName = getClass().getName();
                playlist = trackExpander.build();
                refreshPlaylistView();
            }
        }

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadBanner(this, contentAdLayout);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

        // Passing -1 takes the play color from the toolbar theme.
        applyToolbarTheme(-1);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Flags the hand-over of a retained instance; onPause clears it.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

    /**
     * Registered in onStart for the ringtone-set and error broadcasts from SetRingtoneService.
     */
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
     * LOADED and EXPANDED both replace the activity's list with the manager's current one, reapply
     * the stored modes, sync it to the service and redraw; LOADED also saves the list and redraws
     * the controls, while EXPANDED hides the refresh action. NOT_LOADED starts an expansion, and
     * an ERROR broadcast hides the refresh action only for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.galrotia.lagupramukalengkap.Audio219429.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean serviceFollowsPlaylist = true;
                // Decided before the list is replaced: the service follows when it is bound and
                // holds no list or one that isSameAs the old list; since && binds tighter than ||,
                // a service with no list counts as following.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    serviceFollowsPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist newList = Audio219429_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    savePlaylist();
                    if (serviceFollowsPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlayerUi();
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            if ("com.galrotia.lagupramukalengkap.Audio219429.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.galrotia.lagupramukalengkap.Audio219429.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean keepPlaying = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    keepPlaying = false;
                }
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist newList = Audio219429_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    if (keepPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshAction();
                return;
            }
            if (!"com.galrotia.lagupramukalengkap.Audio219429.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.galrotia.lagupramukalengkap.Audio219429.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws for a status name the enum does not have.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusName);
                    if (!(playlistStatus == PlaylistStatus.ERROR_SAVING || playlistStatus == PlaylistStatus.ERROR_LOADING)) {
                        if (playlistStatus == PlaylistStatus.ERROR_EXPANDING) {
                            hideRefreshAction();
                        }
                    }
                }
            }
        }
    }

    /** Cache methods */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart for state, now-playing text, position, track and error broadcasts from
     * the audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service holds this list, so another list
            // playing never touches these controls.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.galrotia.lagupramukalengkap.broadcast.STATE_CHANGED".equals(action)) {
                // valueOf throws when the state extra is missing or names no known state.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(intent.getStringExtra("com.galrotia.lagupramukalengkap.extra.STATE"));
				intent.getIntExtra("com.galrotia.lagupramukalengkap.extra.PLAYER_TYPE", 0);
                switch (state) {
                    // Preparing shows pause and resets progress, Stopped resets progress, shows
                    // play and blanks the title unless it already reads no_track, Playing redraws
                    // everything, and Paused shows play and starts blinking.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }

                // After each state change the rows are redrawn and the cache states synced, so the
                // row marks follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                syncCache();
            } else if ("com.galrotia.lagupramukalengkap.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.galrotia.lagupramukalengkap.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(formatTime(position));
                }
            } else if ("com.galrotia.lagupramukalengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackTitle = intent.getStringExtra("com.galrotia.lagupramukalengkap.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track; a real text arriving while the service is
                // stopped blanks the title, unless the title already reads no_track.
                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    trackTitle = "";
                }
                setTrackTitle(trackTitle);
            } else if (!"com.galrotia.lagupramukalengkap.broadcast.TRACK_CHANGED".equals(action)
                    && "com.galrotia.lagupramukalengkap.broadcast.ERROR".equals(action)) {
                // Only ERROR broadcasts carrying a message change the title; TRACK_CHANGED does
                // nothing here.
                String error = intent.getStringExtra("com.galrotia.lagupramukalengkap.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

	// Brings the cache state of every playlist item in line with the player and the cached files
	final class PlaylistCacheTask extends AsyncTask {
        /**
         * Set by syncCache before execute; the task reads the activity's fields through it on a
         * background thread.
         */
        Audio219429 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			// Cancellation is checked before each item. For every item with a cache entry, a
			// DOWNLOADED entry becomes cached or falls back to NONE, QUEUED entries are downloaded
			// when downloading is allowed, and PLAYING or STREAMING on anything but the current
			// track becomes STOPPED. Example: the service streams row 2 of this list while row 5
			// still says PLAYING, so row 2 becomes STREAMING and row 5 STOPPED.
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			if (currentPlaylist != null && activity.cacheService != null) {
				// Both network policies are read once per run, so a policy change takes effect at
				// the next sync.
				boolean streamingAllowed = NetworkPolicy.isStreamingAllowed();
				boolean downloadAllowed = NetworkPolicy.isDownloadingAllowed();
				if (activity.audioService != null) {
					boolean playingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// With another list playing no item gets the player's state, because every
					// later use of isTrackCurrent also requires playingThisPlaylist.
					AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					for (int trackIndex = 0; trackIndex < count && !isCancelled(); trackIndex++) {
						AudioItem audioItem = activity.playlist.getItem(trackIndex);
						if (audioItem != null) {
							String trackUri = audioItem.uri;
							boolean isTrackCurrent = audioItem.matches(currentItem);
							if (activity.cacheService.isAvailable(trackUri)) {
								CacheItem cacheItem = activity.cacheService.getItem(trackUri);
								if (cacheItem.cached) {
									// A cached entry loses its cached flag when its file is gone
									// or streaming is not allowed.
									if (!(streamingAllowed && activity.isCachedFileAvailable(cacheItem.fileName))) {
										activity.cacheService.setCachedFlag(trackUri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (streamingAllowed && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.cacheService.setCachedFlag(trackUri, true);
									} else {
										activity.cacheService.setStatus(trackUri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										activity.cacheService.download(audioItem.uri);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!playingThisPlaylist || !isTrackCurrent)) {
									activity.cacheService.setStatus(trackUri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current track of this list takes the player's state: STREAMING
							// or PLAYING while playing, PAUSED while paused, and it is skipped
							// when neither holds.
							if (playingThisPlaylist && isTrackCurrent) {
								AudioCacheService service;
								CacheItem.CacheState newState;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										service = activity.cacheService;
										newState = CacheItem.CacheState.STREAMING;
									} else {
										service = activity.cacheService;
										newState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									service = activity.cacheService;
									newState = CacheItem.CacheState.PAUSED;
								}
								service.setStatus(trackUri, newState);
								changed = true;
							}
						}
					}
				} else {
					// Without a player only the cached flag and DOWNLOADED entries are checked,
					// and changed is set for each entry that needed a fix.
					int count = activity.playlist.size();
					changed = false;
					for (int trackIndex = 0; trackIndex < count && !isCancelled(); trackIndex++) {
						AudioItem audioItem = activity.playlist.getItem(trackIndex);
						if (audioItem != null) {
							String trackUri = audioItem.uri;
							if (activity.cacheService.isAvailable(trackUri)) {
								CacheItem cacheItem = activity.cacheService.getItem(trackUri);
								if (cacheItem.cached) {
									if (streamingAllowed && activity.isCachedFileAvailable(cacheItem.fileName)) {
										continue;
									}
									activity.cacheService.setCachedFlag(trackUri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (streamingAllowed && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.cacheService.setCachedFlag(trackUri, true);
									} else {
										activity.cacheService.setStatus(trackUri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.cacheService;
			}
			return Boolean.valueOf(changed);
		}

		@Override
        protected final void onCancelled() {}

		@Override
		protected final void onPostExecute(Object result) {
			// Runs on the main thread and redraws the rows only when the task was not cancelled
			// and reported a change.
			if (!isCancelled() && ((Boolean) result).booleanValue() && activity.recyclerView != null) {
			    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
			    if (adapter != null) {
		            adapter.notifyDataSetChanged();
		        }
			}
		}
	}

	/**
	 * Creates the adapter once and afterwards only swaps in the new list, then scrolls to the row
	 * stored by savePlaylistState.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) return;
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio219429));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(0);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		// Pending autoplay follows the same idle rule as onServiceConnected; without a service the
		// flags stay set, so onServiceConnected can act on them later.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean currentPlaylistPlaying = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !currentPlaylistPlaying) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				boolean currentPlaylistPlaying = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !currentPlaylistPlaying) {
					playTrackAt(0);
				}
			} else {
				// With nothing pending the method returns before clearing autoPlayPending.
				return;
			}
			autoPlayPending = false;
		}
	}

	/**
	 * A fixed preferences name holds the shuffle and repeat modes, unlike the scroll position and
	 * track state, which getPreferences(0) stores per activity class.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.galrotia.lagupramukalengkap.AudioActivity", 0);
	}

	private Playlist.RepeatMode getSavedRepeatMode() {
		SharedPreferences prefs = getPrefs();
		// The stored name defaults to OFF, so whenever preferences exist the list and service
		// fallbacks below are not reached; valueOf throws if an unknown name was stored.
		Playlist.RepeatMode prefsMode = prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
		if (prefsMode != null) return prefsMode;
		if (playlist != null) {
			return playlist.repeatMode;
		}
		if (audioService != null) {
			return audioService.getRepeatMode();
		}
		return Playlist.RepeatMode.OFF;
	}

	private Playlist.ShuffleMode getSavedShuffleMode() {
		SharedPreferences prefs = getPrefs();
		// The same rule applies with SEQUENTIAL as the stored default.
		Playlist.ShuffleMode prefsShuffle = prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
        if (prefsShuffle != null) return prefsShuffle;
		if (playlist != null) {
			return playlist.shuffleMode;
		}
		if (audioService != null) {
			return audioService.getShuffleMode();
		}
		return Playlist.ShuffleMode.SEQUENTIAL;
	}

	private void savePlaylistState() {
		// The first fully visible row is saved, or 0 when none is; playback state and current
		// index are written only when a list exists.
		if (layoutManager == null) return;
		int listIndexToSave;
		int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (listIndex != -1) {
			listIndexToSave = listIndex;
		} else {
			listIndexToSave = 0;
		}

		SharedPreferences prefs = getPreferences(0);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", listIndexToSave);
				if (playlist != null) {
					editor.putString("playerState", playlist.playbackState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * True whenever the service holds a list that isSameAs this one, whatever its playback state,
	 * paused and stopped included.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	private void savePlaylist() {
		Intent serviceIntent = new Intent("com.galrotia.lagupramukalengkap.Audio219429.PlaylistManager.action.SAVE", null, this, Audio219429_PlaylistManager.class);
		serviceIntent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// The manager service saves the list published here, so it is set before the SAVE intent
		// goes out.
		Audio219429_PlaylistManager.setCurrentPlaylist(playlist);
		startService(serviceIntent);
	}

	/**
	 * Builds the share text: the title, followed in brackets by whichever of album, artist and
	 * year are present, joined by ", "; for example title "Song", album "A", artist "B" and no
	 * year give "Song (A, B)". Radio stations add their URI after a space, and an item without a
	 * title uses its URI or nothing. The result is always wrapped in the listening_to string.
	 */
	private String describeTrack(AudioItem item) {
        String display = "";
        if (item != null) {
            String result;
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    String extra = title + " (";
                    if (hasAlbum) {
                        extra = extra + album;
                        if (hasArtist) {
                            extra = extra + ", " + artist;
                        }
                        if (hasYear) {
                            extra = extra + ", " + year;
                        }
                    } else if (hasArtist) {
                        extra = extra + artist;
                        if (hasYear) {
                            extra = extra + ", " + year;
                        }
                    } else if (hasYear) {
                        extra = extra + year;
                    }
                    title = extra + ")";
                }
                if (item.isRadioStation()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + item.uri;
                }
                result = title;
            } else {
                String uri = item.uri;
                result = (uri != null && uri.length() > 0) ? item.uri : "";
            }
            display = result;
        }
        return getString(R.string.listening_to, display);
    }

	/**
	 * Records the request, then, without the storage permission, either explains first in a
	 * confirm dialog or asks at once, in both cases with the request type as request code, so the
	 * answer lands in onRequestPermissionsResult. With the permission held, the sound is set
	 * immediately and the pending request cleared.
	 */
	private void ensureStoragePermission(int requestType, int trackIndex) {
		pendingSoundRequest = requestType;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
	        if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The listener serves both buttons of showConfirmDialog, so which decides:
                        // one value asks for the permission and any other value drops the pending
                        // request.
                        if (which == -2) {
                            pendingSoundRequest = -1;
                            pendingTrackIndex = -1;
                        } else if (which == -1) {
                            ActivityCompat.requestPermissions(Audio219429.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingSoundRequest);
                        } else {
                            pendingSoundRequest = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingSoundRequest = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(message, listener, cancelListener);
                return;
	        }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestType);
            return;
		}
		switch (requestType) {
			case 1:
				setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		pendingSoundRequest = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Expands the refresh action view when the item exists; otherwise it only records the request
	 * for onCreateOptionsMenu.
	 */
	private void showRefreshAction() {
		boolean pending;
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			pending = false;
		} else {
			pending = true;
		}
		refreshActionPending = pending;
	}

	/**
	 * Collapses the action if the item exists and always clears a recorded request.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshActionPending = false;
	}

	/**
	 * A missing telephony manager counts as telephony present; otherwise the phone type must
	 * differ from 0.
	 */
	private boolean hasTelephony() {
		TelephonyManager deviceTelephony = (TelephonyManager) getSystemService("phone");
		return deviceTelephony == null || deviceTelephony.getPhoneType() != 0;
	}

	/**
	 * Records the request and asks in a confirm dialog. One button value opens the system
	 * write-settings screen for this package with request code 50, answered in onActivityResult;
	 * the other values and a cancelled dialog drop the pending request.
	 */
	private void ensureWriteSettingsPermission(int requestType, int trackIndex) {
		pendingSoundRequest = requestType;
		pendingTrackIndex = trackIndex;
		String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == -2) {
                    pendingSoundRequest = -1;
                    pendingTrackIndex = -1;
                } else if (which == -1) {
                    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    intent.setData(Uri.parse("package:com.galrotia.lagupramukalengkap"));
                    startActivityForResult(intent, 50);
                } else {
                    pendingSoundRequest = -1;
                    pendingTrackIndex = -1;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                pendingSoundRequest = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(message, listener, cancelListener);
	}

    /**
     * Both buttons share one click listener, which tells them apart by the button value;
     * dismissing the dialog goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

	/**
	 * Before API level 23 settings are treated as always writable, so the write-settings step is
	 * skipped there.
	 */
	private boolean canWriteSettings() {
		boolean writeEnabled;
		if (Build.VERSION.SDK_INT >= 23) {
			writeEnabled = Settings.System.canWrite(this);
		} else {
			writeEnabled = true;
		}
		return writeEnabled;
	}
}
