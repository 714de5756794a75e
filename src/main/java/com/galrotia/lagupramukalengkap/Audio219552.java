/*
 * Runs a screen that lists audio tracks and drives their playback through a bound AudioService,
 * while a bound AudioCacheService keeps per-track cache records (downloaded, queued, playing and
 * so on). The playlist is either built at once from resource arrays or, when expandable, loaded or
 * expanded by Audio219552_PlaylistManager through service intents whose results come back as local
 * broadcasts to PlaylistManagerReceiver. Playback changes come back the same way to
 * AudioServiceReceiver, which updates the seek bar, title and play and pause buttons. onStart
 * binds both services and registers the receivers, and onStop unbinds and unregisters them, so
 * service calls are guarded by null checks on the service references. Track details come from
 * background metadata tasks started behind dialog 3 and are shown in dialog 2, and ringtone,
 * notification and alarm requests pass through write-settings and storage permission steps before
 * SetRingtoneService is started.
 */
package com.galrotia.lagupramukalengkap;

import android.annotation.SuppressLint;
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
 * Listens for taps on the playback controls itself and receives PlaylistAdapter's row-click and
 * context-menu callbacks; refreshAdapter passes this activity as three of the adapter's
 * constructor arguments.
 */
@SuppressLint("WrongConstant")
public class Audio219552 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean defaultEnabled = true;

    /**
     * Shared by all instances; isParentReachable passes it this activity and the string
     * "material".
     */
    private static AndromoActivity.ParentActivityChecker parentChecker = new AndromoActivity.ParentActivityChecker();

    /**
     * Request code for the system write-settings screen started in requestWriteSettingsPermission;
     * onActivityResult matches it to resume the pending sound request. It stays apart from request
     * codes 1 to 3, which name the sound type.
     */
    private static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;

    @SuppressWarnings({"UnusedDeclaration"})
	private static String getEventName() {
        String name = "Audio";
        name = (name != null ? name.toLowerCase() + "_" : "") + "event";
        return name;
    }

    /**
     * Texts for the sections of the track info dialog (id 2). showTrackInfo fills them,
     * onPrepareDialog copies each non-empty one into its section, and onSaveInstanceState and
     * onCreate carry them across recreation so the dialog can be rebuilt after rotation.
     */
    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * Track whose details are being looked up; the context menu sets it before showDialog(3), and
     * it is cleared when the lookup finishes, fails or is cancelled. A non-null value saved in the
     * bundle tells onCreate a lookup was running, which also makes it load the playlist with a
     * zero maximum age.
     */
    AudioItem pendingItem;

    /**
     * Metadata task currently running for pendingItem; cancelling the progress dialog and
     * onDestroy cancel it, while showTrackInfo and endTrackInfoLookup only drop the reference.
     */
    TrackInfoTask pendingTask;

    /**
     * Stream URL compared by isNewHtml: while a live stream's URL equals it, the metadata fetch is
     * skipped and the basic details are shown straight away. It is saved under "LastBad7Html".
     * Being volatile, each read sees the latest write from any thread.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource track list has to be expanded by the playlist manager rather than
     * read directly; it decides whether onStop saves the playlist and whether onRestart reloads or
     * re-expands it, and it survives recreation through the bundle.
     */
    private boolean playlistExpandable;

    private boolean retainingConfig;

	protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * The list this screen shows. It can be replaced by the service's own instance when both
     * describe the same list, and by the manager's result after a load or expansion, so code
     * comparing playlists uses isSameAs rather than identity.
     */
    private Playlist playlist;

    /**
     * Set on a fresh launch that did not come from the notification; whichever of the service
     * connection and refreshAdapter runs first with both a playlist and a service starts track 0
     * and clears it, so autoplay happens at most once.
     */
    private boolean autoPlayPending;

    private ProgressTracker currentTask;

    private AudioService audioService;

    private AudioServiceReceiver audioServiceReceiver;

    private AudioCacheService cacheService;

    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    private LocalBroadcastManager broadcastManager;

    private CacheSyncTask cacheTask;

    /**
     * Sound request waiting on a permission: 1 ringtone, 2 notification, 3 alarm, or -1 for none.
     * It is kept together with pendingTrackIndex across the rationale dialog, the system
     * permission prompt and the write-settings screen, and the end paths of that flow reset both
     * to -1.
     */
    private int permissionRequestCode = -1;

    private int pendingTrackIndex = -1;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent; it takes
     * precedence over autoPlayPending and is cleared after one attempt.
     */
    private int autoPlayTrack = -1;

    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Last text handed to setTrackTitle, kept even when the title view is missing; the receivers
     * and refreshPlaybackUi compare it with the no_track string to decide whether to blank or
     * overwrite the title.
     */
    private String statusText;

    private SeekBar seekBar;

    private TextView totalTimeView;

    private TextView currentTimeView;

    private TextView titleView;

    private ImageButton playButton;

    private ImageButton pauseButton;

    private Toast toast = null;

    private int activeColor = 0xDFFFFFFF;

    private int inactiveColor = 0xDFFFFFFF;

    /**
     * -1 until onCreate resolves the theme's accent colour; the share actions pass it to
     * AppColors.getName for their fallback text.
     */
    int defaultAccentColor = -1;

    /**
     * serviceBound turns true only in onServiceConnected, while bindRequested is set as soon as
     * bindService is called, so onStart does not bind a second time before the connection arrives;
     * onStop clears both after unbinding.
     */
    private boolean serviceBound = false;

    private boolean bindRequested = false;

    private boolean cacheBound;

    /**
     * On connection it points the cache service at the shared cache file, asks it to load this
     * screen's own cache file and then starts a sync pass; the sync needs cacheService set,
     * because CacheSyncTask skips all work while it is null.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
		
    	@Override
    	public final void onServiceConnected(ComponentName name, IBinder service) {
    		// The binder carries a reference to the service object, which is cast to
    		// AudioCacheService and used for direct calls from here on.
    		cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
    		cacheBound = true;
    		cacheService.switchFile("audio_cache.dat");
			cacheService.requestLoad("Audio219552_cache.dat");
			syncCache();
    	}

    	@Override
    	public final void onServiceDisconnected(ComponentName name) {
    		// Clearing cacheBound lets the next onStart bind again.
    		cacheBound = false;
    		currentTask = null;
    	}
    	
    };
    
    /**
     * Switches for the context menu's ringtone, notification, alarm and share entries and for the
     * toolbar share action; all start true and nothing in this class changes them.
     */
    private boolean ringtoneMenuEnabled = true;

    private boolean notificationMenuEnabled = true;

    private boolean alarmMenuEnabled = true;

    private boolean shareMenuEnabled = true;

    private boolean shareActionEnabled = true;

    private boolean blinkVisible = false;

    /**
     * Created during construction, so it posts to the main thread's looper; showTrackInfo and the
     * dialog error paths use it to run UI work after the current call returns.
     */
    private final Handler handler = new Handler();

    /**
     * Each run flips the current-time label between visible and invisible, giving the blinking
     * clock shown while this playlist is paused; blinkHelper.start is called on pause and
     * stopBlink makes the label visible again.
     */
    private BlinkController blinkHelper = new BlinkController(new Runnable() {

    	@Override
    	public void run() {
    		if (currentTimeView != null) {
    			currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
    			blinkVisible = !blinkVisible;
    		}
    	}
    	
    });

    /**
     * Polling step for the seek bar: it reads the service position, shows it in the bar and the
     * time label, and posts itself again after 1000 ms only while the service reports playing, so
     * the loop ends on its own when playback pauses or stops. A position of -1 shows "0:00".
     */
    private Runnable progressRunnable = new Runnable() {

    	@Override
    	public void run() {
    		if (audioService != null) {
    			if (seekBar != null) {
    				int pos;
    				pos = audioService.getPosition();
    				if (pos != -1) {
    					seekBar.setProgress(pos);
    					setCurrentTimeText(TimeFormatter.format(pos));
    				} else {
    					seekBar.setProgress(pos);
    					setCurrentTimeText("0:00");
    				}
    				if (audioService.isPlaying()) {
    					seekBar.postDelayed(progressRunnable, 1000);
    				}
    			}
    		}
    	}
    	
    };

    private int displayRotation = -1;

    /**
     * Runs the hand-over between this screen and the playback service once the bind completes:
     * refresh the controls, reconcile the two playlists, then consume any pending autoplay and
     * repaint the shuffle and repeat indicators.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
		
    	@Override
    	public final void onServiceConnected(ComponentName name, IBinder service) {
    		// audioService must be set before refreshPlaybackUi, which shows the disconnected
    		// state while it is null.
    		audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
    		serviceBound = true;
    		refreshPlaybackUi();
    		// A paused track of this same playlist makes the time label blink, matching what the
    		// Paused broadcast does.
    		if (audioService != null && isThisPlaylistPlaying()) {
    			AudioService.PlaybackState state = audioService.getState();
    			if (state == AudioService.PlaybackState.Paused) {
    				if (blinkHelper != null) {
    					blinkHelper.start();
    				}
    			}
    		}
    		// When the service already holds a non-empty list that isSameAs this one, the
    		// service's instance is adopted so both share one current index and order; when the
    		// service holds nothing or an empty list, this playlist is handed over instead. A
    		// different non-empty list in the service is left untouched.
    		if (playlist != null && audioService != null) {
    			Playlist audioServicePlaylist = audioService.getPlaylist();
    			if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
    				if (playlist.isSameAs(audioServicePlaylist)) {
    					playlist = audioServicePlaylist;
    					audioService.startPosition = 0;
    					audioService.setAutoPlay(false);
    					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    					if (adapter != null) {
    						adapter.setPlaylist(audioServicePlaylist);
    					}
    				}
    			} else {
    				audioService.setPlaylist(playlist);
    				audioService.startPosition = 0;
    				audioService.setAutoPlay(false);
    			}
    			// Autoplay may start only when the service is stopped, or paused on some other
    			// playlist; a paused track of this list is left for the user to resume. Paused on
    			// this list gives false, so relaunching does not restart from the top.
    			boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !isThisPlaylistPlaying());
    			// An explicit AutoPlayTrack index wins over the generic pending flag; both are
    			// cleared even when canAutoPlay is false, so the request is dropped rather than
    			// retried on the next connection.
    			if (autoPlayTrack >= 0) {
    				if (canAutoPlay) {
    					playTrackAt(autoPlayTrack);
    				}
    				autoPlayTrack = -1;
    				autoPlayPending = false;
    			} else if(autoPlayPending) {
    				if (canAutoPlay) {
    					playTrackAt(0);
    				}
    				autoPlayPending = false;
    			}
    		}
    		// Indicators follow the stored preferences through getShuffleMode and getRepeatMode
    		// rather than the service.
    		updateShuffleIndicator(getShuffleMode());
    		updateRepeatIndicator(getRepeatMode());
    	}

    	@Override
    	public final void onServiceDisconnected(ComponentName name) {
    		// Only the flag is cleared; audioService keeps its last reference until onDestroy.
    		serviceBound = false;
    	}
    	
    };
    
    private int toolbarColor;
    
    /**
     * Inflated by onCreateDialog(2) and filled by onPrepareDialog; onSaveInstanceState reads the
     * scroll position of its scroll view.
     */
    private View trackInfoView;
    /**
     * True while the track info dialog is meant to be visible; onPrepareDialog fills the dialog
     * only when it is set, and both dismiss paths clear it.
     */
    boolean showingTrackInfo;
    
    /**
     * Toolbar refresh entry, kept only when needRefresh; showRefreshProgress expands its action
     * view as the busy indicator.
     */
    private MenuItem refreshItem;
    /**
     * Set when progress was asked for before the menu existed; onCreateOptionsMenu then shows it.
     * Saved with the instance state.
     */
    private boolean progressWhenReady;
    /**
     * Whether the refresh entry appears; set for expandable playlists.
     */
    private boolean needRefresh;
    
    /**
     * Vertical scroll offset of the description area, restored after rotation and reset to 0 for
     * each newly shown dialog.
     */
    int trackInfoScrollY;
    
    @SuppressLint({"InflateParams", "WrongConstant"})
	@Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case 2:
            LayoutInflater inflater = LayoutInflater.from(this);
            // Inflated without a parent because the AlertDialog hosts it; the reference is kept so
            // onPrepareDialog can fill its text views each time the dialog is shown.
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Both the OK button and cancelling clear showingTrackInfo, so a later
                        // recreation does not bring the dialog back.
                        showingTrackInfo = false;
                    }

                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }

                })
                .create();
        case 3:
            ProgressDialog pd;
            pd = new ProgressDialog(this);
            pd.setMessage(getString(R.string.getting_track_info));
            pd.setIndeterminate(true);
            // Cancelling aborts the running task, drops the pending item and removes dialog 3 from
            // the managed dialogs, so the next showDialog(3) builds a new dialog and
            // onPrepareDialog starts a fresh lookup.
            pd.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface di) {
                    if (pendingTask != null) {
                        pendingTask.cancel(true);
                        pendingTask = null;
                        pendingItem = null;
                        removeDialog(3);
                    }
                }

            });
            return pd;
        }
        return super.onCreateDialog(id);
    }
    
    @SuppressLint("WrongConstant")
	@Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
        case 2:
            // Both conditions are required; without the inflated view there is nothing to fill.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView;
                View artistHeading;
                View artistLine;
                View albumHeading;
                View albumLine;
                View shoutcastHeading;
                View shoutcastLine;
                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty or null title shows the track_has_no_title text instead, so the
                    // title row is never blank.
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
                        getString(R.string.track_has_no_title));
                }
                // Artist, album, year, stream status and description each follow the same rule: a
                // heading, a separator line and a text view that are all VISIBLE when the value is
                // non-empty and all GONE otherwise, so missing fields leave no empty rows.
                artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                artistLine = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                albumHeading = trackInfoView.findViewById(R.id.album_heading);
                albumLine = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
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
                shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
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
                        // Scrolling is posted so it runs after the dialog lays out the new text;
                        // trackInfoScrollY is 0 for a newly shown dialog and the saved offset
                        // after recreation.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {

                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, Audio219552.this.trackInfoScrollY);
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
            break;

        case 3: {
            // Copied into a final local so the listeners and runnables below capture this item
            // even if pendingItem is cleared later.
            final AudioItem item = this.pendingItem;
            if (item != null) {
                // Live streams go through MetadataFetchTask unless their URL is the one recorded
                // in lastBadHtml, in which case the dialog opens at once with an empty result,
                // giving just the title and description.
                if (item.type.isLiveStream()) {
                    String url;
					url = item.uri;
                    if (isNewHtml(url)) {
                        this.pendingItem = item;
                        MetadataFetchTask task = new MetadataFetchTask(new Audio219552StreamInfoListener(this, item));
                        pendingTask = task;
                        task.execute(new String[] { url });
                    } else {
                        showTrackInfo(item, TrackResult.empty());
                    }
                } else {
                    this.pendingItem = item;
                    TrackInfoCallback callback = new Audio219552TrackInfoListener(this, item);
                    // Bundled assets are opened as file descriptors on the main thread and handed
                    // to AssetMetadataTask; other tracks pass their URI string to
                    // FileMetadataTask.
                    if (item.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(callback);
                        pendingTask = task;
                        try {
                            String path = item.uri;
                            // Asset paths are relative to the playlist folder when it is set:
                            // folder "songs" and uri "a.mp3" open "songs/a.mp3"; a null or empty
                            // folder opens the uri as given.
                            if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                                path = playlist.folder + "/" + path;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(path);
                            task.execute(new AssetFileDescriptor[] { afd } );
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            this.pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audio219552BasicTrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        FileMetadataTask task = new FileMetadataTask(callback);
                        pendingTask = task;
                        task.execute(new String[] { item.uri });
                    }
                }
            } else {
                // Initiated from the context menu, but no item was set: the dialog is removed, with
                // a failure toast
                if (handler != null) {
                    handler.post(new Audio219552TrackInfoErrorRunnable(this));
                }
            }
            break;
        }

        }
    }
    
    /**
     * Ends the track info fetch.
     */
    void endTrackInfoLookup() {
        // Only drops the references and does not cancel a running task.
        pendingTask = null;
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
     * Final step of a lookup: it clears the pending state immediately, then on the handler removes
     * the progress dialog, rebuilds the dialog texts and shows dialog 2. A null result or
     * TrackResult.empty(), compared by reference, gives the plain title and no stream-status text.
     */
    void showTrackInfo(final AudioItem item, final TrackResult result) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

            	@SuppressLint("WrongConstant")
				@Override
                public void run() {
                    removeDialog(3);
                    if (result != null && result != TrackResult.empty()) {
                        String newline = System.getProperty("line.separator");
                        // A current song title goes two line breaks under the track title: item
                        // "Radio" and song "Tune" give "Radio", an empty line, then "Tune".
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline +
                                result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // The stream-status text has five lines: online when status is non-zero
                        // and offline otherwise, then current and unique listeners, peak, maximum
                        // and bitrate, each from a formatted string resource.
                        trackInfoShoutcast = getString(result.status != 0 ?
                            R.string.metadata_status_online : R.string.metadata_status_offline) +
                            newline + getString(R.string.metadata_current_listeners,
                            Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)) + newline +
                            getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(result.peakListeners)) + newline +
                            getString(R.string.metadata_max_listeners,
                            Integer.valueOf(result.maxListeners)) + newline +
                            getString(R.string.metadata_bitrate,
                            Integer.valueOf(result.bitrate));
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always blanked here so values left from an
                    // earlier dialog do not appear; the description always comes from the item.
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
     * True only for a non-null URL that differs from lastBadHtml; a null URL counts as not new, so
     * no fetch is started for it.
     */
    private boolean isNewHtml(String url) {
        return (url != null && !url.equals(lastBadHtml));
    }
    
    /**
     * From API level 23 changing the default sounds needs the write-settings grant, checked with
     * Settings.System.canWrite; on older versions this returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument; cancelListener
     * covers dismissals without a button, such as the back key.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create()
                .show();
    }

    /**
     * Remembers the request, then either asks for WRITE_EXTERNAL_STORAGE, with a rationale dialog
     * first when the platform says one should be shown, and leaves the work to
     * onRequestPermissionsResult, or, when already granted, sets the sound at once and clears the
     * pending state. A checkSelfPermission result other than 0 (PERMISSION_GRANTED) means not
     * granted.
     */
    private void checkStoragePermission(int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored permissionRequestCode is reused as the request code
                                // so onRequestPermissionsResult can tell which sound type was
                                // asked for.
                                ActivityCompat.requestPermissions(Audio219552.this,
                                    new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
                                    permissionRequestCode);
                                break;

                            // The Cancel button arrives here too, dropping the pending request.
                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }

                    },
                    new DialogInterface.OnCancelListener() {

                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            permissionRequestCode = -1;
                            pendingTrackIndex = -1;
                        }

                    });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
                requestCode);
            return;
        }
        // Request codes 1, 2 and 3 map to the ringtone, notification and alarm types; any other
        // code does nothing but still clears the state.
        switch (requestCode) {
        case 1:
            setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
            break;

        case 2:
            setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;

        case 3:
            setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
            break;

        default:
            break;
        }
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Explains why the write-settings grant is needed, then opens the system screen for this app;
     * the answer comes back in onActivityResult with PERMISSION_REQUEST_WRITE_SETTINGS, which
     * continues into checkStoragePermission with the remembered code and track.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {

                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: URI makes the system screen open on this app's own entry.
                        intent.setData(Uri.parse("package:com.galrotia.lagupramukalengkap"));
                        startActivityForResult(intent, PERMISSION_REQUEST_WRITE_SETTINGS);
                        break;

                    default:
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }

            },
            new DialogInterface.OnCancelListener() {

                @Override
                public final void onCancel(DialogInterface dialog) {
                    permissionRequestCode = -1;
                    pendingTrackIndex = -1;
                }

            });
    }
    
    /**
     * A device without a telephony radio reports PHONE_TYPE_NONE; a missing TelephonyManager is
     * treated as phone-capable, so the ringtone entry stays available.
     */
    private boolean isPhoneCapable() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }
    
    /**
     * Localised name of a sound type for the error toasts; any type other than the three
     * RingtoneManager constants throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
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

    /**
     * statusText is updated even when the title view cannot be found, so the text can still be
     * saved and compared; the view is looked up once and cached until onStop or playTrackAt clears
     * it.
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
     * Looks the view up lazily and caches it; a missing view makes the call a no-op.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Builds the sharing text: the title followed by whichever of artist, album and year are
     * present in parentheses, then the URI for radio stations, all inserted into the listening_to
     * string. Title "Song", artist "Band" and album "Live" give "Song (Band, Live)"; with no title
     * the URI alone is used, and a null item yields listening_to with an empty argument.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                text = title;
                if (haveArtist || haveAlbum || haveYear) {
                    text += " (";
                    if (haveArtist) {
                        text += artist;
                        if (haveAlbum) {
                            text += ", " + album;
                        }
                        if (haveYear) {
                            text += ", " + year;
                        }
                    } else if (haveAlbum){
                        text += album;
                        if (haveYear) {
                            text += ", " + year;
                        }
                    } else if (haveYear) {
                        text += year;
                    }
                    text += ")";
                }
                // Radio stations add their URI after a space so the stream address is part of the
                // text.
                if (item.isRadioStation()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                title = item.uri;
                if (title != null && title.length() > 0) {
                    text = item.uri;
                }
            }
        }
        text = getString(R.string.listening_to, text);
        return text;
    }

    /**
     * Checks, in order, that external storage is mounted, that there is a playlist, that the index
     * is valid, that the track is not a live stream and that a ringtone is not being set on a
     * device without phone support; only then does it start SetRingtoneService with the item, the
     * playlist folder and the sound type. Each failed check shows a long toast.
     */
    private void setAsSound(int trackIndex, int type) {
        if (!"mounted".equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(trackIndex)) {
                item = playlist.getItem(trackIndex);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                        Toast.LENGTH_LONG).show();
                } else if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                        .show();
                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra(
                        "com.galrotia.lagupramukalengkap.SetRingtoneService.AUDIO_ITEM",
                        item);
                    intent.putExtra("com.galrotia.lagupramukalengkap.SetRingtoneService.AUDIO_FOLDER",
                        playlist.folder);
                    intent.putExtra("com.galrotia.lagupramukalengkap.SetRingtoneService.RINGTONE_TYPE",
                        type);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks the playlist manager service to rebuild the list from the resource arrays: a
     * PlaylistExpander template carrying the id, source, modes and owner class is published
     * through setCurrentPlaylist, and the EXPAND intent carries the four array ids, the JSON file
     * name and a save-after-expanding flag. The outcome returns as PLAYLIST_EXPANDED or ERROR,
     * which hide the busy indicator started here.
     */
    void expandPlaylist() {
        Intent expandIntent = new Intent(
               "com.galrotia.lagupramukalengkap.Audio219552.PlaylistManager.action.EXPAND", null,
               getApplicationContext(), Audio219552_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio219552/playlist_698021_495624_219552";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio219552_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent
                .putExtra(
                   "com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILES_RES_ID",
                       R.array.Audio219552_track_files);
        expandIntent
                .putExtra(
                   "com.galrotia.lagupramukalengkap.PlaylistManager.extra.TITLES_RES_ID",
                       R.array.Audio219552_track_titles);
        expandIntent
                .putExtra(
                        "com.galrotia.lagupramukalengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Audio219552_track_descriptions);
        expandIntent
                .putExtra(
                   "com.galrotia.lagupramukalengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                       R.array.Audio219552_track_types);
        expandIntent
                .putExtra(
                   "com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILENAME",
                       "Audio219552_playlist.json");
        expandIntent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
               true);
        startService(expandIntent);
        showRefreshProgress();
    }
    
    /**
     * Attaches the playlist to the list, creating the adapter the first time and swapping its data
     * afterwards, scrolls to the saved first row, and then consumes any pending autoplay with the
     * same rule as the service connection. Without a bound service the pending autoplay is kept
     * for onServiceConnected.
     */
    void refreshAdapter() {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio219552));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // listIndex is the first fully visible row stored by savePlaybackState in this activity's
        // own preferences; 0 when never saved.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean same = playlist.isSameAs(audioService.getPlaylist());
                // Starts only when the service is stopped, or paused on a different list, so a
                // paused track of this list is not restarted.
                if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending){
                boolean same = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }
    
    /**
     * True only when the service exists and its current playlist isSameAs this screen's; the
     * receivers and controls use it to ignore playback of other lists.
     */
    private boolean isThisPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }
    
    /**
     * Named preferences file holding the shuffle and repeat modes; listIndex and the playback
     * state are kept separately through getPreferences.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.galrotia.lagupramukalengkap.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored mode name, defaulting to SEQUENTIAL when none was saved, and converts it
     * with valueOf; the playlist, the service and SEQUENTIAL serve as later fallbacks when no mode
     * came out of the preferences.
     */
    Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(name);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null){
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }
    
    /**
     * Applies a shuffle mode to this playlist and to the service's playlist, repaints the
     * indicator, stores the mode and shows the optional toast. When both references are the same
     * object it is shuffled once: the first shuffle runs on this playlist, hasSameOrder then
     * holds, and the service branch skips a second one.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastOnText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                audioServicePlaylist.shuffleMode = shuffleMode;
                if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                    if (playlist == null || !audioServicePlaylist.hasSameOrder(playlist)) {
                        audioServicePlaylist.shuffle();
                    }
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes the file before returning.
                editor.commit();
            }
        }
        if (toastOnText != null && toastOnText.length() > 0) {
            showToast(toastOnText);
        }
    }
    
    /**
     * Reuses one Toast, updating its text, so quick repeated taps on the indicators replace the
     * message instead of queueing several; empty or null text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }
    
    /**
     * SEQUENTIAL tints the shuffle icon with inactiveColor and SHUFFLE with activeColor; any other
     * mode returns early after applying the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        int color;
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
            case SEQUENTIAL:
                shuffleIndicator.setImageDrawable(getResources().
                    getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = inactiveColor;
                break;

            case SHUFFLE:
                color = activeColor;
                break;

            default:
                shuffleIndicator.setImageDrawable(getResources().
                    getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Same lookup as getShuffleMode for the repeat mode, defaulting to OFF.
     */
    Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(name);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }
    
    /**
     * Unlike setShuffleMode, the service is told through setRepeatMode rather than by editing its
     * playlist; the local playlist, the indicator and the stored preference follow.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastOnText) {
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
        if (toastOnText != null && toastOnText.length() > 0) {
            showToast(toastOnText);
        }
    }
    
    /**
     * OFF shows the plain repeat icon in inactiveColor, ONE_TRACK the repeat-one icon in
     * activeColor and ALL_TRACKS the plain icon in activeColor; the final colour filter uses
     * SRC_IN so only the icon's shape is tinted.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        int color;
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
            case OFF:
                repeatIndicator.setImageDrawable(getResources().
                getDrawable(R.drawable.ic_repeat_black_24dp));
                color = inactiveColor;
                break;

            case ONE_TRACK:
                repeatIndicator.setImageDrawable(getResources().
                getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = activeColor;
                break;

            case ALL_TRACKS:
                repeatIndicator.setImageDrawable(getResources().
                    getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this,
                        R.attr.colorPrimary));
                color = activeColor;
                break;

            default:
                repeatIndicator.setImageDrawable(getResources().
                    getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Supplies audio_main as this screen's layout.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio219552_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Class names of possible parent screens, read from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    // Called when the activity is starting.
    @SuppressLint("WrongConstant")
	@Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the controls and list, restores saved state, decides whether to autoplay, and
        // obtains the playlist: it waits for a running manager job, asks the manager to load the
        // expandable list, or builds a fixed list from resources at once. Service binding waits
        // for onStart.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio219552_activity_title);
        // The control bar is a ViewStub inflated here with the music_controls layout; NO_ID as the
        // inflated id keeps the inflated root's own id, and a null result hides the stub.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            View controls = musicControls.inflate();
            if (controls == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
        // Play and pause go into fields because updatePlayPauseButtons toggles them later; prev,
        // next and the two indicators only need this activity as their click listener.
        ImageButton button = null;
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultAccentColor == -1) {
            defaultAccentColor = AppColors.getAccentColor(this);
        }
        boolean hasCurrentTask = false;
        boolean fromNotification = false;
        // Restores what onSaveInstanceState wrote, using the same keys; a saved pendingItem means
        // a details lookup was running, recorded in hasCurrentTask.
        if (savedInstanceState != null) {
        	showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
        	lastBadHtml = savedInstanceState.getString("LastBad7Html");
        	pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
        	hasCurrentTask = (pendingItem != null);
        	trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
        	trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
        	trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
        	trackInfoYear = savedInstanceState.getString("TrackInfoYear");
        	trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
        	trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
        	trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
        	statusText = savedInstanceState.getString("StatusText");
        	// The title is put back at once so the bar is not blank while the service is still
        	// being bound.
        	if (statusText != null) {
        	    setTrackTitle(statusText);
        	}
        	progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Autoplay is armed only on a first creation that did not come from the notification, so
        // rotation or returning from the notification does not restart playback.
        autoPlayPending = (savedInstanceState == null && !fromNotification);
        // While the manager is still loading or expanding, no new request is sent; its broadcast
        // delivers the list. On a fresh creation the expandable flag is computed here, as there is
        // no bundle to supply it, and the busy indicator is shown if an expansion is underway.
        if (Audio219552_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio219552_track_types,
                    R.array.Audio219552_track_files);
            }
            if (Audio219552_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio219552_track_types,
                R.array.Audio219552_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // maxAge is in milliseconds: 0 when a details dialog or lookup is being restored,
                // otherwise 86400000, that is 24 hours; it is passed to the manager as
                // MAX_AGE_MILLISECS.
                loadPlaylist(showingTrackInfo || hasCurrentTask ?
                    0L : 86400000L);
            } else {
                // A non-expandable list is built synchronously from the four resource arrays with
                // the stored modes and this class as owner, then shown through refreshAdapter.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio219552/playlist_698021_495624_219552";
                Playlist.PlaylistExpander loaded = expander.fromResources(
                        this,
                        R.array.Audio219552_track_files,
                        R.array.Audio219552_track_titles,
                        R.array.Audio219552_track_descriptions,
                        R.array.Audio219552_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();
                refreshAdapter();                
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        applyThemeColors(-1);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
        
    }
    
    // Updating the screen when the activity receives a broadcast message.
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Handles the service's local broadcasts, but returns at once unless this screen's
         * playlist is the one the service is playing. STATE_CHANGED updates the controls for the
         * named PlaybackState, POSITION_CHANGED moves the seek bar, NOW_PLAYING_TEXT_CHANGED sets
         * the title and ERROR shows its message in the title.
         */
        @SuppressWarnings("incomplete-switch")
		@SuppressLint("WrongConstant")
		@Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isThisPlaylistPlaying()) {
                return;
            }
            if ("com.galrotia.lagupramukalengkap.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.galrotia.lagupramukalengkap.extra.STATE");
                intent.getIntExtra("com.galrotia.lagupramukalengkap.extra.PLAYER_TYPE", 0);
                // The state extra holds a PlaybackState name converted with valueOf; states not
                // listed leave the controls as they are, apart from the list refresh and cache
                // sync below.
                switch (AudioService.PlaybackState.valueOf(state)) {
                case Preparing:
                	if (audioService != null) {
                		setTrackTitle(audioService.getNowPlayingText());
                	}
                    // Preparing counts as playing for the buttons, so pause is shown while the
                    // track loads.
                    updatePlayPauseButtons(true);
                    stopBlink();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;
                	
                case Stopped:
                    // seekBar may have been cleared by onStop, so it is looked up again here.
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    updatePlayPauseButtons(false);
                    stopBlink();
                    // The title is blanked unless it already shows the no_track text.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                    
                case Playing:
                    refreshPlaybackUi();
                    updatePlayPauseButtons(true);
                    stopBlink();
                    break;
                    
                case Paused:
                    updatePlayPauseButtons(false);
                    if (blinkHelper != null) {
                        blinkHelper.start();
                    }
                    break;
                }
                // Every state change repaints the rows and starts a cache sync so the per-track
                // cache state follows the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                syncCache();
            } else if ("com.galrotia.lagupramukalengkap.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.galrotia.lagupramukalengkap.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.galrotia.lagupramukalengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.galrotia.lagupramukalengkap.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track; while the service is stopped and the title shows
                // something other than no_track, the title is blanked instead of showing the new
                // text.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                    statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if ("com.galrotia.lagupramukalengkap.broadcast.TRACK_CHANGED".equals(action)) {
                // Ignore
            } else if ("com.galrotia.lagupramukalengkap.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.galrotia.lagupramukalengkap.extra.ERROR_MESSAGE");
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
    		if (!"com.galrotia.lagupramukalengkap.SetRingtoneService.RINGTONE_SET".equals(action)) {
    			"com.galrotia.lagupramukalengkap.SetRingtoneService.ERROR".equals(action);
    		}
    	}
    	
    }
    
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Playlist newPlaylist;
            String action = intent.getAction();
            if ("com.galrotia.lagupramukalengkap.Audio219552.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the new list replaces the old one: true when a service exists and
                // it either has no playlist or holds one isSameAs the old playlist. A service
                // playing a different list gives false, so that list is not replaced.
                boolean refreshAudioServicePlaylist = !(audioService == null ||
                    audioService.getPlaylist() != null &&
                    !audioService.getPlaylist().isSameAs(playlist));
                // The stored modes are read first and copied onto the loaded list so the user's
                // current choices win over those saved in the file.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                newPlaylist = Audio219552_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist runs after playlist has been replaced, so inside it
                    // playlist and newPlaylist are the same object.
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is saved back through the manager after it has been
                    // adjusted.
                    savePlaylist();
                    if (refreshAudioServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isThisPlaylistPlaying()) {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Paused) {
                            if (blinkHelper != null) {
                                blinkHelper.start();
                            }
                        }
                    }
                }
            } else if ("com.galrotia.lagupramukalengkap.Audio219552.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list is available, so the list is rebuilt from the resources.
                expandPlaylist();
            } else if ("com.galrotia.lagupramukalengkap.Audio219552.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Expansion is handled like a load, except that nothing is saved here, as the
                // expand request already carries the save flag, and the busy indicator is hidden
                // even if no list arrived.
                boolean refreshAudioServicePlaylist = !(audioService == null ||
                    audioService.getPlaylist() != null &&
                    !audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
            	newPlaylist = Audio219552_PlaylistManager.getCurrentPlaylist();
            	if (newPlaylist != null) {
            		playlist = newPlaylist;
            		playlist.repeatMode = repeatMode;
            		playlist.shuffleMode = shuffleMode;
            		syncServicePlaylist(playlist);
            		refreshAdapter();
  					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
            		if (refreshAudioServicePlaylist) {
            			audioService.setPlaylist(playlist);
            			audioService.startPosition = 0;
            		}
            	}
            	hideRefreshProgress();
            } else if ("com.galrotia.lagupramukalengkap.Audio219552.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            	
            	// Do nothing
            	
            } else if ("com.galrotia.lagupramukalengkap.Audio219552.PlaylistManager.broadcast.ERROR".equals(action)) {
            	// Only an expansion error changes the screen, by stopping the busy indicator;
            	// saving and loading errors are ignored.
            	String statusName = intent.getStringExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.STATUS");
            	if (statusName != null) {
            		PlaylistStatus status = PlaylistStatus.valueOf(statusName);
            		switch(status) {

            		case ERROR_SAVING:
            		case ERROR_LOADING:
                       	
            			// Do nothing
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

    // Hands the newly loaded playlist to the audio service, keeping the service's current track.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new list. When the service already holds a list that
        // does not match the current one, the new list is handed over only if it isSameAs the
        // service's list; its current index is then set to the service's current track, found by
        // the stored index, or by item and then by URI when that index no longer points at the
        // playing item. The service's playback state is copied before the hand-over.
        if (audioService != null && newPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.prepare();
                if (!audioServicePlaylist.matches((Object) playlist)) {
                    if (!audioServicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int currentTrack = audioServicePlaylist.getCurrentIndex();
                    if (currentTrack == -1 || !AudioItem.areSame(
                        audioServicePlaylist.getItem(currentTrack),
                        audioService.getCurrentItem())) {
                        AudioItem audioServiceAudioItem = audioService.getCurrentItem();
                        if (audioServiceAudioItem != null) {
                            currentTrack = newPlaylist.indexOf(audioServiceAudioItem);
                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOfUri(audioServiceAudioItem.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }
                    // An index of -1 or outside the new list leaves the new list's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * True when the cache service is bound, the name is non-empty and a file exists at the path
     * the service gives for it.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }
    
    /**
     * Asks the manager service to load the saved JSON list, passing maxAge as the maximum age in
     * milliseconds; the reply comes as PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadIntent = new Intent(
           "com.galrotia.lagupramukalengkap.Audio219552.PlaylistManager.action.LOAD", null, this,
               Audio219552_PlaylistManager.class);
        loadIntent.putExtra(
           "com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILENAME",
               "Audio219552_playlist.json");
        loadIntent.putExtra(
           "com.galrotia.lagupramukalengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }
    
    /**
     * The playlist is published through setCurrentPlaylist before the SAVE intent is sent, since
     * the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent(
           "com.galrotia.lagupramukalengkap.Audio219552.PlaylistManager.action.SAVE", null, this,
               Audio219552_PlaylistManager.class);
        saveIntent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILENAME",
               "Audio219552_playlist.json");
        Audio219552_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }
    
    @Override
    protected void onStart() {
        // Binds to both services and registers the three local receivers, each only if not already
        // done; onStop undoes all of it, so the two must stay balanced.
        super.onStart();
    	
        playerType = PodcastPreferences.getPlayerType(this);
        // bindRequested is set before binding so a second onStart before the connection arrives
        // does not bind twice.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.galrotia.lagupramukalengkap.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.galrotia.lagupramukalengkap.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // Bind to the track cache; cacheConnection loads this screen's cache and syncs the list.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Receivers go through LocalBroadcastManager, so only broadcasts sent within this app
        // reach them; the null checks keep one registration per instance until onStop unregisters
        // it.
        if (audioServiceReceiver == null) {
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
            IntentFilter filter = new IntentFilter(
                "com.galrotia.lagupramukalengkap.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.galrotia.lagupramukalengkap.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galrotia.lagupramukalengkap.Audio219552.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.galrotia.lagupramukalengkap.Audio219552.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.galrotia.lagupramukalengkap.Audio219552.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.galrotia.lagupramukalengkap.Audio219552.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.galrotia.lagupramukalengkap.Audio219552.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Before the playback connection completes, this shows the disconnected state: a disabled
        // seek bar, 0:00 and the no_track title.
        refreshPlaybackUi();
    }
    
    // The activity is about to become visible.
    @Override
    protected void onResume() {
        super.onResume();
    }

    // The activity is no longer in the foreground.
    @Override
    protected void onPause() {
        // Saves the scroll position and playback state each time the screen leaves the foreground,
        // and clears retainingConfig.
        super.onPause();
        savePlaybackState();
        retainingConfig = false;
    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
    	// Marks that the activity is being recreated for a configuration change; onPause clears it
    	// again.
    	retainingConfig = true;
    	return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onStop() {
        // Saves an expandable list unless the manager is already saving or expanding, cancels the
        // cache task, unbinds both services, unregisters the receivers and forgets cached views so
        // they are looked up again after onStart.
        super.onStop();
        if (playlistExpandable) {
            if (!Audio219552_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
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
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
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
        titleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onDestroy() {
        // Cancels any running details lookup and drops the service reference before the activity
        // is torn down.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }
    
    private void savePlaybackState() {
        int logicalPosition;
        // Save the screen scroll position so if the activity is re-displayed
        // later, it will be in the same position.
        if (layoutManager != null) {
            // NO_POSITION (-1), returned when no row is fully visible, for example with an empty
            // list, is stored as 0.
            logicalPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (logicalPosition == RecyclerView.NO_POSITION) {
                logicalPosition = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", logicalPosition);

                    // Save the current item and playlist to resume at the same position
                    // if the activity is re-displayed later.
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
     * Brings the seek bar, times, title and buttons in line with the service. With this playlist
     * active and a track loaded, the bar's range is the track duration and the progress loop
     * starts while playing; without a service or with another list active, the controls show the
     * disconnected state.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isThisPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when the view has not been found yet, no text was
                    // set, or it shows no_track, so messages set by the broadcasts stay.
                    if (titleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    setTotalTimeText((duration != -1) ?
                        TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only user drags seek, and only while this playlist is the one playing; the time
                // label follows the drag either way.
                seekBar.setOnSeekBarChangeListener (new SeekBar.OnSeekBarChangeListener() {
          
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                        boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isThisPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
          
                }
                );
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Service is disconnected
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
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
     * Picks activeColor from the argument or, for -1, from the toolbar theme's text colour, and
     * inactiveColor from the theme's secondary text colour falling back to activeColor; then tints
     * the buttons and time labels with activeColor and the shuffle and repeat icons with
     * inactiveColor.
     */
    private void applyThemeColors(int color) {
        if (color != -1) {
            activeColor = color;
        } else {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.obtainStyle(this, themeResId));
            }
        }
        inactiveColor = activeColor;
        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainStyle(this, themeResId), activeColor);
        }
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Playing only counts when this playlist is the service's, so playback of another list
        // shows the play button here; one of the two buttons is visible and the other gone.
        isPlaying = (isPlaying && isThisPlaylistPlaying());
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
     * Starts a CacheSyncTask that brings the cache states of the list up to date.
     */
    private void syncCache() {
        // The previous pass is cancelled so only the newest one refreshes the list; the task reads
        // its data through its activity reference.
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        cacheTask = new CacheSyncTask();
        cacheTask.activity = this;
        cacheTask.execute();
    }

    private void stopBlink() {
        // Needs both the blink controller and the time label; the label is left visible so the
        // clock is not stuck hidden.
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share entry is pinned to the toolbar with its icon when enabled; the refresh entry
        // is kept only when needRefresh, and a busy indicator requested before the menu existed is
        // shown now.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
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
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the stored modes each time the menu opens:
        // SEQUENTIAL checks shuffle off and anything else shuffle on; ONE_TRACK and ALL_TRACKS
        // check their entries, and any other repeat mode checks off.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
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
                MenuItem checkedItem = subMenu.findItem(itemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
    
    /**
     * Expands the refresh entry's action view as a busy indicator, or, when the menu is not built
     * yet, sets progressWhenReady so onCreateOptionsMenu shows it later.
     */
    private void showRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Collapses the indicator and drops any deferred request.
     */
    private void hideRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    // An item on the options menu is chosen.
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handles the repeat, shuffle, stop, current-track, share and refresh entries; entries not
        // marked handled go to the base class, and this returns false only when the base class
        // also declines.
        String subjectText;
        AudioItem audioServiceCurrentItem;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.repeat_mode_off:
                // Repeat choices need a playlist; without one they fall through to the base class.
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
    
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
    
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
    
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
    
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
                
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
                
            case R.id.share:
                subjectText = "";
                // The share text prefers the service's now-playing text with the stream URI
                // appended for radio stations, then the current item of this playlist, and finally
                // a listening_to text built from AppColors.getName for the accent colour.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                        !trackTitle.equals(getString(R.string.no_track))) {
                        subjectText = getString(R.string.listening_to, trackTitle);
                    }
                    audioServiceCurrentItem = audioService.getCurrentItem();
                    if (audioServiceCurrentItem != null && audioServiceCurrentItem.isRadioStation()) {
                        if (subjectText.length() > 0) {
                            subjectText += " ";
                        }
                        subjectText += audioServiceCurrentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    subjectText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (subjectText.length() == 0) {
                    subjectText = getString(R.string.listening_to,
                        AppColors.getName(this, defaultAccentColor));
                }
                Intent cmd = new Intent(android.content.Intent.ACTION_SEND);
                cmd.setType("text/plain");
                cmd.putExtra(Intent.EXTRA_TEXT, subjectText);
                startActivity(cmd);
                handled = true;
                break;
                
            case R.id.refresh:
                // The scroll position is saved before a new expansion rebuilds the list.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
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
    public boolean onContextItemSelected(MenuItem item) {
        // Item ids are track positions and group ids name the action, as assigned in
        // onCreateContextMenu; an id of -1 goes straight to the base class.
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Group 6 opens the details flow: pendingItem is set before showDialog(3) so
        // onPrepareDialog knows which track to look up.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem selectedItem = playlist.getItem(itemId);
                if (selectedItem != null) {
                    selectedItem.type.isLiveStream();
                    pendingItem = selectedItem;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
        // Groups 1 to 3 set the track as ringtone, notification or alarm sound; without the
        // write-settings grant the system screen is opened first.
        case 1:
            if (ringtoneMenuEnabled) {
                if (canWriteSettings()) {
                    checkStoragePermission(1, itemId);
                } else {
                    requestWriteSettingsPermission(1, itemId);
                }
                return true;
            }
            break;

        case 2:
            if (notificationMenuEnabled) {
                if (canWriteSettings()) {
                    checkStoragePermission(2, itemId);
                } else {
                    requestWriteSettingsPermission(2, itemId);
                }
                return true;
            }
            break;

        case 3:
            if (alarmMenuEnabled) {
                if (canWriteSettings()) {
                    checkStoragePermission(3, itemId);
                } else {
                    requestWriteSettingsPermission(3, itemId);
                }
                return true;
            }
            break;

        case 4:
            // Shares the selected track's text; a missing track or playlist shows a toast and
            // falls through.
            if (shareMenuEnabled) {
                Intent intent = null;
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null) {
                        String text = buildNowPlayingText(selectedItem);
                        String shareText = text.length() == 0
                                ? getString(R.string.listening_to, AppColors.getName(this, defaultAccentColor))
                                : text;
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

        // Download-then-play: a PLAY intent for the service, carrying the track index, playlist
        // id, manager prefix, title and a pending LOAD intent for the saved list, is wrapped in a
        // PendingIntent and passed to the cache service as the autoplay intent. Separate
        // IdGenerator request codes keep the two PendingIntents from replacing each other.
        case 11:
            if (playlist != null) {
                AudioItem selectedItem = playlist.getItem(itemId);
                if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                    int requestCode = IdGenerator.next();
                    Playlist currentPlaylist = playlist;
                    String title = selectedItem.title;
                    Intent playIntent = new Intent("com.galrotia.lagupramukalengkap.audio.action.PLAY",
                            null, this, AudioService.class);
                    playIntent.putExtra("com.galrotia.lagupramukalengkap.extra.TRACK_INDEX", itemId);
                    playIntent.putExtra("com.galrotia.lagupramukalengkap.extra.PLAYER_TYPE", 0);
                    if (currentPlaylist != null) {
                        playIntent.putExtra("com.galrotia.lagupramukalengkap.extra.PLAYLIST_ID", currentPlaylist.id);
                    }
                    playIntent.putExtra("com.galrotia.lagupramukalengkap.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio219552_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty()) {
                        playIntent.putExtra("com.galrotia.lagupramukalengkap.extra.TITLE", title);
                    }
                    Intent loadIntent = Audio219552_PlaylistManager.createLoadIntent(this, "Audio219552_playlist.json");
                    playIntent.putExtra("com.galrotia.lagupramukalengkap.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                    PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                    if (playPendingIntent != null) {
                        // With the cache service bound it is called directly; otherwise a DOWNLOAD
                        // intent starts the service with the same URI and autoplay intent.
                        if (cacheService != null) {
                            cacheService.startDownload(selectedItem.uri, false, true, playPendingIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.galrotia.lagupramukalengkap.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.galrotia.lagupramukalengkap.extra.FROM_URI", selectedItem.uri);
                            downloadIntent.putExtra("com.galrotia.lagupramukalengkap.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.galrotia.lagupramukalengkap.extra.AUTOPLAY_INTENT",
                                    playPendingIntent);
                            startService(downloadIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                    // Reached only when PendingIntent.getService returns null.
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    return true;
                }
            }
            break;

        // Download without playing, directly when bound or through a DOWNLOAD intent with autoplay
        // off; live streams and non-downloadable tracks fall through.
        case 12:
            if (playlist != null) {
                AudioItem selectedItem = playlist.getItem(itemId);
                if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                    if (cacheService != null) {
                        cacheService.download(selectedItem.uri);
                        return true;
                    }
                    Intent downloadIntent = new Intent("com.galrotia.lagupramukalengkap.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.galrotia.lagupramukalengkap.extra.FROM_URI", selectedItem.uri);
                    downloadIntent.putExtra("com.galrotia.lagupramukalengkap.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                    return true;
                }
            }
            break;

        // Cancelling a download needs the bound service; there is no intent path for it.
        case 13:
            if (playlist != null && cacheService != null) {
                AudioItem selectedItem = playlist.getItem(itemId);
                if (selectedItem != null) {
                    cacheService.cancelDownload(selectedItem.uri);
                    return true;
                }
            }
            break;

        case 14:
        // Both groups play the selected track.
        case 15:
            playTrackAt(itemId);
            getEventName();
            getActivityTitleForAnalytics();
            return true;

        // Pause and stop apply only when the chosen row is the current track of the playlist the
        // service is playing.
        case 16:
            if (audioService != null && playlist != null
                    && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                return true;
            }
            break;

        case 17:
            if (audioService != null && playlist != null
                    && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                return true;
            }
            break;

        // Resets a track's saved progress: the current track of the active playlist is also
        // rewound with seekTo(0); for any other track only the cache service's stored progress is
        // set to 0, which needs the bound service.
        case 18:
            if (audioService != null && playlist != null) {
                boolean changed = false;
                if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);
                    if (cacheService != null) {
                        cacheService.setProgress2(playlist.getUri(itemId), 0);
                    }
                    changed = true;
                } else if (cacheService != null) {
                    cacheService.setProgress2(playlist.getUri(itemId), 0);
                    changed = true;
                }
                if (changed) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return true;
                    }
                }
            }
            break;

        // Deletes the cached copy, directly when bound or with a DELETE intent.
        case 19:
            if (playlist != null) {
                AudioItem selectedItem = playlist.getItem(itemId);
                if (selectedItem != null) {
                    if (cacheService != null) {
                        cacheService.delete(selectedItem.uri);
                        return true;
                    }
                    Intent deleteIntent = new Intent("com.galrotia.lagupramukalengkap.AudioCache.action.DELETE",
                            null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.galrotia.lagupramukalengkap.extra.FROM_URI", selectedItem.uri);
                    startService(deleteIntent);
                    return true;
                }
            }
            break;

        default:
            return super.onContextItemSelected(item);
        }
        // Recognised groups whose conditions failed still report the selection as handled.
        return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        // Builds the long-press menu for a valid row: the track title as header with a details
        // entry in group 6, then ringtone (phone-capable devices only), notification, alarm and
        // share entries in groups 1 to 4, each with the row position as item id.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && isPhoneCapable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the write-settings screen: with the grant the remembered request continues
        // into the storage permission check, without it the request is dropped.
        if (requestCode == PERMISSION_REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                    checkStoragePermission(permissionRequestCode, pendingTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode,
        String permissions[], int[] grantResults) {
        // Codes 1 to 3 come from checkStoragePermission; a granted result sets the sound for the
        // remembered track. The pending state is cleared for every code, granted or not.
        switch (requestCode) {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;

        case 2:
            if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        case 3:
            if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Keys must match those read in onCreate. The dialog's scroll offset is written only while
        // the dialog is showing; otherwise the key is absent and onCreate falls back to 0.
        if (pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefresh);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestart() {
        // On return to a stopped screen an expandable list is refreshed according to the manager's
        // last status: EXPANDED expands again from resources and SAVED reloads the file with a
        // 24-hour maximum age.
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio219552_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onClick(View v){
        if (v == null) {
            return;
        }
        // Play hands this playlist to the service and starts its current track, index 0 without a
        // playlist; pause and stop send their actions; prev and next go to the service while this
        // list is playing and otherwise only move the local cursor; the indicators cycle the
        // modes.
        int id = v.getId();
        if (id == R.id.play)
        {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                                           audioService.getClass());
                int currentTrack = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.galrotia.lagupramukalengkap.extra.TRACK_INDEX", currentTrack);
                intent.putExtra("com.galrotia.lagupramukalengkap.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause)
        {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null,
                    this,
                    audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop)
        {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null,
                    this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev)
        {
            if (isThisPlaylistPlaying()) {
                Intent intent = new Intent(
                    audioService.getPrevAction(), null,
                    this,
                    audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                   playlist.previous();
                   RecyclerView.Adapter adapter = recyclerView.getAdapter();
                   if (adapter != null) {
                       adapter.notifyDataSetChanged();
                   }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
                }
            }
        } else if (id == R.id.next)
        {
            if (isThisPlaylistPlaying()) {
                Intent intent = new Intent(
                    audioService.getNextAction(), null, this,
                    audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
                }
            }
        } else if(id == R.id.indicator_shuffle)
        {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                    getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                    getString(R.string.audio_shuffle_is_off));
            }
        } else if(id == R.id.indicator_repeat)
        {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
            // step.
            Playlist.RepeatMode repeatMode = getRepeatMode();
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

            default:
                break;
            }
        }
    }

    @Override
	public void onBackPressed() {
        super.onBackPressed();
    }

    private void playTrackAt(int logicalPosition) {
        // Makes the given position current, reads the row's item from the adapter, hands the
        // playlist to the service and sends PLAY with that index. If the service is not bound yet,
        // the same intent binds it; otherwise the controls refresh at once. titleView is cleared
        // so refreshPlaybackUi rewrites the title with the new now-playing text.
        if (playlist != null) {
            playlist.setCurrentIndex(logicalPosition);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = null;
        if (adapter != null) {
            selectedItem = (AudioItem) adapter.getItem(logicalPosition);
        }
        // Click plays the selected track
        if (selectedItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                                       audioService.getClass());
            intent.putExtra("com.galrotia.lagupramukalengkap.extra.TRACK_INDEX", logicalPosition);
            startService(intent);
            titleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }
    
    @Override
    public void onItemClick(int id) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (id < 0) {
            return;
        }
        playTrackAt(id);
        getEventName();
        getActivityTitleForAnalytics();
    }
    
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int themeColor) {
        // -1 means no swatch: the control bar keeps its colour, but the icons are still re-tinted
        // from themeColor.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(themeColor);
    }

    @Override
    protected void onUserLeaveHint() {

    }
    
    /**
     * Background pass that reconciles the cache service's per-track records with the files on
     * disk, the network policy and the service's playback, and repaints the list when anything
     * changed. activity must be set before execute, as doInBackground reads the playlist and both
     * services through it.
     */
    final class CacheSyncTask extends AsyncTask {
    	
    	Audio219552 activity;
    	
    	@Override
    	protected final Object doInBackground(Object[] params) {
    		int index;
    		int count;
    		AudioItem item;
    		AudioItem currentItem;
    		String audioUri;
    		boolean dataChanged = false;
    		boolean allowStreaming;
    		boolean downloadAllowed;
    		boolean isCurrent;
    		boolean serviceOwnsPlaylist;
      		CacheItem cacheItem;
  			CacheItem.CacheState cacheState;
  			Playlist currentPlaylist = activity.playlist;
    		// Needs a playlist and a bound cache service; otherwise the pass changes nothing and
    		// reports false.
    		if (currentPlaylist != null && activity.cacheService != null) {
    			// Policy flags are read once per pass.
    			allowStreaming = NetworkPolicy.isStreamingAllowed();
    			downloadAllowed = NetworkPolicy.isDownloadingAllowed();
        		if (activity.audioService != null) {
    				// When the service is playing another list, AudioItem.empty() is used as the
    				// comparison item, and serviceOwnsPlaylist also keeps the current-track branch
    				// below from running.
    				serviceOwnsPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
    				currentItem = (serviceOwnsPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
    				count = activity.playlist.size();
              		for (index = 0; index < count && !isCancelled(); ++index) {
              			item = activity.playlist.getItem(index);
              			if (item != null) {
        					audioUri = item.uri;
        					isCurrent = item.matches(currentItem);
        					if (activity.cacheService.isAvailable(audioUri)) {
        						cacheItem = activity.cacheService.getItem(audioUri);
        						// A cached flag survives only if streaming is allowed and the file
        						// exists; a DOWNLOADED record without the flag gains it under the
        						// same test and otherwise goes back to NONE.
        						if (cacheItem.cached) {
        							if (!(allowStreaming && activity.isCachedFileAvailable(cacheItem.fileName))) {
        								activity.cacheService.setCachedFlag(audioUri, false);
        								dataChanged = true;
        							}
        						} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
        							if (allowStreaming && activity.isCachedFileAvailable(cacheItem.fileName)) {
        								activity.cacheService.setCachedFlag(audioUri, true);
        							} else {
        								activity.cacheService.setStatus(audioUri, CacheItem.CacheState.NONE);
        							}
        							dataChanged = true;
        						}
          						cacheState = cacheItem.state;
          						// Queued downloads start when downloading is allowed and the track
          						// can be downloaded; a PLAYING or STREAMING record on a track that
          						// is not the service's current one becomes STOPPED.
          						if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
          							if (item.isDownloadable() && !item.type.isLiveStream()) {
          								activity.cacheService.download(item.uri);
          							}
          						} else if ((cacheState == CacheItem.CacheState.PLAYING ||
        							cacheState == CacheItem.CacheState.STREAMING) &&
        							(!serviceOwnsPlaylist || !isCurrent)) {
        							activity.cacheService.setStatus(audioUri, CacheItem.CacheState.STOPPED);
        							dataChanged = true;
        						}
        					}
        					// The service's current track takes its state from the service:
        					// STREAMING or PLAYING while playing, PAUSED while paused; in any
        					// other state its record is left alone.
        					if (serviceOwnsPlaylist && isCurrent) {
        						if (activity.audioService.isPlaying()) {
        							cacheState = (activity.audioService.isStreaming() ?
        								CacheItem.CacheState.STREAMING :
        								CacheItem.CacheState.PLAYING);
        						} else if (activity.audioService.isPaused()) {
        							cacheState = CacheItem.CacheState.PAUSED;
        						} else {
        							continue;
        						}
        						activity.cacheService.setStatus(audioUri, cacheState);
        						dataChanged = true;
        					}
              			}
            		}
        		} else {
        			// The AudioService instance is not running; only verify the cached files.
            		count = activity.playlist.size();
              		// Same file checks as above without any playback states; each record that was
              		// changed counts as a change.
              		for (index = 0; index < count && !isCancelled(); ++index) {
              			item = activity.playlist.getItem(index);
              			if (item != null) {
        					audioUri = item.uri;
        					if (!activity.cacheService.isAvailable(audioUri)) continue;
          					cacheItem = activity.cacheService.getItem(audioUri);
          					if (cacheItem.cached) {
        						if (allowStreaming && activity.isCachedFileAvailable(cacheItem.fileName)) {
        							continue;
        						}
      							activity.cacheService.setCachedFlag(audioUri, false);
        					} else {
        						if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
        							continue;
        						}
        						if (allowStreaming && activity.isCachedFileAvailable(cacheItem.fileName)) {
        							activity.cacheService.setCachedFlag(audioUri, true);
        						} else {
        							activity.cacheService.setStatus(audioUri, CacheItem.CacheState.NONE);
        						}
            				}
        					dataChanged = true;
              			}
            		}
       			}
    		} else if (activity.playlist != null) {
    			AudioCacheService service = activity.cacheService;
    		}
    		// The Boolean result reaches onPostExecute on the main thread.
    		return new Boolean(dataChanged);
    	}
    	
    	@Override
    	protected final void onCancelled() {
    	}
    	
    	@Override
    	protected final void onPostExecute(Object result) {
    		// A cancelled pass does not touch the list, so the newer pass started by syncCache is
    		// the one that repaints.
    		Boolean dataChanged = (Boolean) result;
    		if (!isCancelled() && dataChanged && activity.recyclerView != null) {
    			RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
    			if (adapter != null) {
    				adapter.notifyDataSetChanged();
    			}
    		}
    	}
    	
    }
    
}
