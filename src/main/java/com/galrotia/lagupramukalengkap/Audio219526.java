/*
 * Shows one audio playlist in a RecyclerView and steers a bound AudioService with play, pause,
 * stop, previous and next intents. onStart binds the playback and cache services and registers
 * three local-broadcast receivers, and onStop undoes this, so the service fields are tested for
 * null throughout. AudioServiceReceiver redraws the seek bar, times, title and buttons from
 * playback broadcasts, while PlaylistManagerReceiver takes lists that the playlist manager service
 * loaded or expanded. CacheSyncTask reconciles each row's cache state with files on disk and with
 * the player. Long-press menus set sounds after a two-step permission flow, share, download, reset
 * progress, delete cached copies and fetch track info.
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
 * Acts as the click listener for the transport and indicator buttons, told apart by view id in
 * onClick. Through the two adapter interfaces it receives row clicks in onItemClick and builds
 * long-press menus in onCreateContextMenu, whose choices land in onContextItemSelected.
 */
public class Audio219526 extends AndromoActivity 
		implements
			View.OnClickListener,
			PlaylistAdapter.ItemClickListener,
			PlaylistAdapter.ContextMenuListener {
	
////////////////////////////////////////////////////////////////////////////////////////////////////
//                                        NESTED INNER CLASSES                                    //
////////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Inner class to manage the service connection to the playback service
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder is expected to be a ServiceBinder. The cast holds because
			// serviceConnection is only passed to bindService with intents aimed at AudioService,
			// in onStart and in playTrackAt.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			// serviceBound tells onStop that unbindService is due. It also stops onStart and
			// playTrackAt from binding again while connected.
			serviceBound = true;
			// Ensure the buttons and indexes reflect current state of play
			updatePlaybackUi();
			// Start blinking if paused
			if (audioService != null && isCurrentPlaylistPlaying()) {
				// A paused state is shown by blinking the current-time text, but only when the
				// service holds this activity's list. A service paused on another list is not
				// reflected here.
				AudioService.PlaybackState playbackState = audioService.getState(); 
				if (playbackState == AudioService.PlaybackState.Paused) {
					startBlinking();
				}
            }
			// If the service has no playlist give it the current playlist, otherwise use the
			// service's playlist when it is the same as ours
			if (playlist != null && audioService != null) {
				// Three cases follow. A service with no list or an empty one receives ours. A
				// service holding a list isSameAs ours has its instance adopted, so index and
				// state changes made by either side land on one shared object. A service holding
				// an unrelated list is left alone.
				Playlist serviceList = audioService.getPlaylist();
				if (serviceList == null || serviceList.size() == 0) {
					// No playlist in service so set it
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.isSameAs(serviceList)) {
					// Activity playlist is the same so use the service one
					playlist = serviceList;
					// Also ensure queueing status is nullified
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					// Update list view with this list so it uses the correct one
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    // The adapter is pointed at the adopted instance as well, otherwise the rows
                    // would keep drawing the discarded list object.
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
				}
				// Pending auto-play is served here when the service connects after the playlist
				// exists. refreshPlaylistView serves it when the order is reversed. Both clear the
				// flags so a track is started at most once. As in refreshPlaylistView, this path
				// plays only when the service is stopped, or paused on another playlist.
				boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylistPlaying());
				// Example: the activity was launched with AutoPlayTrack 3 while the service is
				// stopped, so track 3 plays and autoPlayTrack returns to -1. If the service were
				// playing this same list, canAutoPlay would be false and nothing would start, but
				// the request is still cleared so a later reconnect cannot replay it.
				if (autoPlayTrack >= 0) {
					if (canAutoPlay) {
						playTrackAt(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					// Without an explicit track, a fresh launch (autoPlayPending set in onCreate)
					// starts at index 0 under the same canAutoPlay rule.
					if (canAutoPlay) {
						playTrackAt(0);
					}
					autoPlayPending = false;
				}
			}
			// The icons come from getShuffleMode and getRepeatMode, which read the saved
			// preferences before looking at the playlist or the service.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared. audioService keeps its reference until onDestroy sets it
			// to null.
			serviceBound = false;
		}
	};
	
	/**
	 * Inner class to manage the service connection to the cache service
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			// cacheBound makes onStart skip a second bind and tells onStop to unbind.
			cacheBound = true;
			// Point the cache service at this activity's cache files
			audioCacheService.switchFile("audio_cache.dat");
			// The calls run in this order so that the sync task started by syncCache runs after
			// the service has been given the shared file name and has been asked to load this
			// screen's own cache file.
			audioCacheService.requestLoad("Audio219526_cache.dat");
			syncCache();
		}
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// cacheSession is dropped together with the connection it belonged to.
			cacheSession = null;
		}
	};
	
	/**
	 * Inner class to receive broadcasts from the AudioService
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Any broadcast that arrives while the service is on another list, or while
			// audioService is null, is dropped before the action is looked at. The controls
			// therefore keep showing this list's state.
			boolean abort = !isCurrentPlaylistPlaying();
			if (abort) {
				return;
			}
			if ("com.galrotia.lagupramukalengkap.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.galrotia.lagupramukalengkap.extra.STATE");
				intent.getIntExtra("com.galrotia.lagupramukalengkap.extra.PLAYER_TYPE", 0);
				// The STATE extra must hold the name of an AudioService.PlaybackState constant.
				// Enum.valueOf throws IllegalArgumentException for any other name and
				// NullPointerException when the extra is absent.
				switch (AudioService.PlaybackState.valueOf(state)) {
				// Preparing is drawn like playing. The title comes from the service, the pause
				// button is shown, blinking stops, and the position is reset to 0 and 0:00.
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
                    // onStop sets seekBar to null, so a Stopped broadcast after a restart looks
                    // the view up again before resetting it.
                    if (seekBar == null) {
                        seekBar = (SeekBar)findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    updatePlayPauseButtons(false);
                    stopBlinking();
                    // The title is blanked unless it currently shows the no-track string, which is
                    // left as it is.
                    if (statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
                        setTrackTitle("");
                    }
					break;
				case Playing:
                    // updatePlaybackUi reloads the duration, position and title, and schedules
                    // progressUpdater for once-a-second updates while the service plays.
                    updatePlaybackUi();
                    updatePlayPauseButtons(true);
                    stopBlinking();
					break;
				case Paused:
					// Paused shows the play button and starts blinking the current time. Playing
					// and Preparing stop the blinking again.
					updatePlayPauseButtons(false);
					startBlinking();
					break;
				default:
					break;
				}
				// Rows are redrawn and the cache sync is rerun after every state change on this
				// list. CacheSyncTask sets the service's current row to STREAMING, PLAYING or
				// PAUSED from the service state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				syncCache();
			} else if ("com.galrotia.lagupramukalengkap.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
        			// The position extra is applied to both the bar and the time text, and a
        			// missing extra reads as 0. Nothing happens while the seek bar is null, as it
        			// is after onStop.
        			int position = intent.getIntExtra("com.galrotia.lagupramukalengkap.extra.SEEK_POSITION", 0);
        			seekBar.setProgress(position);
        			setCurrentTimeText(TimeFormatter.format(position));
        		}
			} else if ("com.galrotia.lagupramukalengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			    String nowPlayingText = intent.getStringExtra("com.galrotia.lagupramukalengkap.extra.NOW_PLAYING_TEXT");
			    // Example: a null or empty text shows the no-track string. A non-empty text that
			    // arrives while the service is stopped, and while the title is not the no-track
			    // string, becomes an empty title, so a stopped player does not name a track.
			    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    // If player stopped and we're not displaying no track, then don't override blank status text
                    boolean serviceStopped = audioService != null && 
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && 
                            statusText.equals(getString(R.string.no_track)) == false;
                    if (serviceStopped) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
			} else if ("com.galrotia.lagupramukalengkap.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.galrotia.lagupramukalengkap.broadcast.ERROR".equals(action)) {
			    String message = intent.getStringExtra("com.galrotia.lagupramukalengkap.extra.ERROR_MESSAGE");
			    // A null error message leaves the title as it was.
			    if (message != null) {
					setTrackTitle(message);
				} 
			}
		}
	}
	
	/**
	 * Registered in onStart and unregistered in onStop like the other receivers, for the
	 * RINGTONE_SET and ERROR actions named after SetRingtoneService.
	 */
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
	 * Inner class to receive broadcasts from the PlaylistManager
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// serviceOnThisPlaylist is decided before playlist is replaced, so it is compared
			// against the list the activity held until now.
			boolean serviceOnThisPlaylist = true;
			if ("com.galrotia.lagupramukalengkap.Audio219526.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// serviceOnThisPlaylist stays true only when a service exists and holds no list, or
				// holds the same list. It is false whenever audioService is null, so the service
				// calls guarded by it never see null.
				if (audioService == null || 
						(audioService.getPlaylist() != null && 
							audioService.getPlaylist().isSameAs(playlist) == false)) {
					serviceOnThisPlaylist = false;
				}
				// Get the repeat/shuffle mode from our current settings,
				// not from loaded playlist (unless preferences don't have them).
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Example: the preferences say SHUFFLE and the loaded file says SEQUENTIAL. The
				// loaded list gets SHUFFLE, because getShuffleMode prefers the stored preference.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
			    // The manager hands the list over through a static holder, not in the intent. A
			    // null list leaves the current list and view untouched.
			    Playlist list = Audio219526_PlaylistManager.getCurrentPlaylist();
			    if (list != null) {
			        playlist = list;
			        playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
					// The service's index is carried over first, so the refreshed rows show the
					// track the service is on.
					setPlaylistAndCurrentIndex(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The list is written back through the manager right after loading, now
                    // carrying the preference-based modes.
                    savePlaylist();
					if (serviceOnThisPlaylist == true) {
						// audioService is not null here, because serviceOnThisPlaylist is false
						// whenever it is null.
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					// The controls are redrawn from the service state, and blinking restarts if
					// the service is paused on this list.
					updatePlaybackUi();
					if (audioService != null && isCurrentPlaylistPlaying()) {
                        AudioService.PlaybackState playbackState = audioService.getState(); 
                        if (playbackState == AudioService.PlaybackState.Paused) {
                            startBlinking();
                        }
                    }
				}
			} else if ("com.galrotia.lagupramukalengkap.Audio219526.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When the manager reports that no list was loaded, the list is built from the
				// track arrays instead. The outcome comes back as PLAYLIST_EXPANDED, or as ERROR
				// with ERROR_EXPANDING.
				expandPlaylist();

			} else if ("com.galrotia.lagupramukalengkap.Audio219526.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// These are the same steps as PLAYLIST_LOADED, with two differences. savePlaylist
				// is not called, because expandPlaylist already asked the manager to save after
				// expanding. The play and pause controls are not redrawn here.
				if (audioService == null || 
						(audioService.getPlaylist() != null && 
							audioService.getPlaylist().isSameAs(playlist) == false)) {
					serviceOnThisPlaylist = false;
				}
				// Get the repeat/shuffle mode from our current settings,
				// not from loaded playlist (unless preferences don't have them).
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
			    Playlist list = Audio219526_PlaylistManager.getCurrentPlaylist();
			    if (list != null) {
			        playlist = list;
			        playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
			        setPlaylistAndCurrentIndex(playlist);
			        refreshPlaylistView();
		            updateShuffleIcon(getShuffleMode());
		            updateRepeatIcon(getRepeatMode());
                    if (serviceOnThisPlaylist == true) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }			    
			    }
	    		// The spinner stops even when the manager's holder gave back no list.
	    		stopRefreshAnimation();
            } else if ("com.galrotia.lagupramukalengkap.Audio219526.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do when the playlist was saved
			} else if ("com.galrotia.lagupramukalengkap.Audio219526.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra holds a PlaylistStatus name, and valueOf throws on any other
                // text. Only ERROR_EXPANDING changes the screen, by stopping the spinner that
                // expandPlaylist started. Loading and saving errors are passed over.
                String message = intent.getStringExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.STATUS");
                if (message != null) {
			        PlaylistStatus status = PlaylistStatus.valueOf(message);
				
    			    switch (status) {
    			    case ERROR_LOADING:
    			    case ERROR_SAVING:
    	                break;
    			    case ERROR_EXPANDING:
                        stopRefreshAnimation();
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
     * Background task that brings the cache item states in line with the playlist and the player.
     */
    final class CacheSyncTask extends AsyncTask {
        
        /**
         * Set by syncCache before execute. doInBackground reads the activity's playlist and
         * service fields through it from the worker thread. onPostExecute uses it on the UI thread
         * to reach the list view.
         */
        Audio219526 owner;
        
        @Override
        protected final Object doInBackground(Object[] params) {
        	// changed records whether any cache flag or status was rewritten, so onPostExecute
        	// redraws the rows only when something moved.
        	boolean changed = false;
            // With no playlist or no cache service there is nothing to reconcile, and the task
            // reports no change.
            if (owner.playlist == null || owner.audioCacheService == null) {
                if (owner.playlist != null) {
                	AudioCacheService service = owner.audioCacheService;
                }
            } else {
            	// Get whether caching is enabled or not
            	boolean allowStreaming = NetworkPolicy.isStreamingAllowed();
            	boolean allowDownloading = NetworkPolicy.isDownloadingAllowed();
                // allowStreaming decides whether a file in the cache may count as cached at all.
                // allowDownloading decides whether QUEUED entries are restarted. With a player
                // bound, rows are also matched against the track the service is on.
                if (owner.audioService != null) {
                    boolean sameList = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    // When the service is on another list, current is AudioItem.empty().
                    // currentItem is then never acted on, because each use of it is paired with
                    // sameList.
                    AudioItem current = sameList ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int size = owner.playlist.size();
                    for (int i = 0; i < size; i++) {
                        // syncCache and onStop cancel the task. The check on each row lets a
                        // cancelled run stop early, since cancel(true) alone does not break a loop
                        // that never blocks.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = owner.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        boolean currentItem = item.matches(current);
                        // Only URIs that the cache service reports as available have their cache
                        // entry checked. The play-state block further down runs for every non-null
                        // row.
                        if (owner.audioCacheService.isAvailable(uri)) {
                            CacheItem cacheItem = owner.audioCacheService.getItem(uri);
                            // A cached entry is demoted when streaming is not allowed, when its
                            // file name is null or empty, or when the file at getFilePath no
                            // longer exists. Example: for a cached entry whose file was deleted,
                            // setCachedFlag(uri, false) is called and changed becomes true.
                            if (cacheItem.cached) {
                            	// If it's in cache, check that the cached file exists
                            	if (allowStreaming == false || 
                    					owner.audioCacheService == null || 
                    					cacheItem.fileName == null || 
                                    	cacheItem.fileName.length() == 0 ||
                                    	(new File(owner.audioCacheService.getFilePath(cacheItem.fileName))).exists() == false) {
                            		// If caching is not enabled or file doesn't exist reset the cached flag
                            		owner.audioCacheService.setCachedFlag(uri, false);
                            		changed = true;
                            	}
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            	// If we have a downloaded item that isn't cached, either re-cache it
                            	// or set it to none
                            	if (allowStreaming && 
                            			owner.audioCacheService != null &&
                                    	cacheItem.fileName != null && 
                                    	cacheItem.fileName.length() > 0 && 
                                    	(new File(owner.audioCacheService.getFilePath(cacheItem.fileName))).exists()) {
	                                // If cache enabled and file exists, set it to cached.
	                                owner.audioCacheService.setCachedFlag(uri, true);
	                            } else {
	                                // If cache not enabled, or file doesn't exist any more, set status to none
                            		owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
	                            }
	                            // A DOWNLOADED entry that is not flagged as cached goes back to
	                            // cached when streaming is allowed and its file exists, and to
	                            // NONE otherwise. Either way the row counts as changed.
	                            changed = true;
                            }
                            // Restart downloads of queued items
                            CacheItem.CacheState state = cacheItem.state;
                            // QUEUED downloads are restarted only for downloadable items that are
                            // not live streams, and only while downloading is allowed.
                            if (allowDownloading && state == CacheItem.CacheState.QUEUED) {
                            	if (item.isDownloadable() && item.type.isLiveStream() == false) {
                            		owner.audioCacheService.download(item.uri);
                            	}
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)) {
                                // If service isn't currently playing this item, then change to stopped
                            	if (sameList == false || currentItem == false) {
                            		// A row still marked PLAYING or STREAMING that the service is
                            		// not on is set to STOPPED. This covers a service on another
                            		// list or on another track.
                            		owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
		                            changed = true;
		                        }
                            }
                        }
                        // For the row the service is on, the status follows the service. It
                        // becomes STREAMING or PLAYING while the service plays, depending on
                        // isStreaming, and PAUSED while it is paused. A stopped service leaves the
                        // row as set above.
                        if (sameList) {
                            // If we are playing this track, mark the cached item as playing or paused
                            if (currentItem) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // If there is no audio service, only check the cached and downloaded items
                    int size = owner.playlist.size();
                    // Without a player, only the cached flag and DOWNLOADED entries are
                    // reconciled, and play states are left alone. The continue statements skip the
                    // changed flag for rows that needed no update.
                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = owner.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        if (owner.audioCacheService.isAvailable(uri)) {
                        	CacheItem cacheItem = owner.audioCacheService.getItem(uri);
                            if (cacheItem.cached) {
                            	// If it's in cache, check that the cached file exists
                            	if (allowStreaming == false || 
                    					owner.audioCacheService == null || 
                    					cacheItem.fileName == null || 
                                    	cacheItem.fileName.length() == 0 ||
                                    	(new File(owner.audioCacheService.getFilePath(cacheItem.fileName))).exists() == false) {
                            		// If caching is not enabled or file doesn't exist reset the cached flag
                            		owner.audioCacheService.setCachedFlag(uri, false);
                            	} else {
                            		// The file exists, nothing to change
                            		continue;
                            	}
                            } else {
                            	if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
	                            	// If we have a downloaded item that isn't cached, either re-cache it
	                            	// or set it to none
	                            	if (allowStreaming && 
	                            			owner.audioCacheService != null &&
	                                    	cacheItem.fileName != null && 
	                                    	cacheItem.fileName.length() > 0 && 
	                                    	(new File(owner.audioCacheService.getFilePath(cacheItem.fileName))).exists()) {
		                                // If cache enabled and file exists, set it to cached.
		                                owner.audioCacheService.setCachedFlag(uri, true);
		                                
		                            } else {
		                                // If cache not enabled, or file doesn't exist any more, set status to none
	                            		owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
		                            }
	                            } else {
	                            	// It's not downloaded, or isn't cached, so do nothing
	                            	continue;
	                            }
                            }
                            // Reached only after the cached flag or the status of this row was
                            // rewritten.
                            changed = true;
                        }
                    }
                }
            }
            // The result is boxed because the raw AsyncTask passes an Object to onPostExecute.
            return new Boolean(changed);
        }
        
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            // Cancelled runs, runs without changes and a missing list view all skip the redraw.
            // AsyncTask calls onCancelled instead of onPostExecute once cancel has been called, so
            // the isCancelled check is a second guard.
            if (isCancelled() || changed == false || owner.recyclerView == null) {
            	return;
            }
            RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
	
////////////////////////////////////////////////////////////////////////////////////////////////////
//                                        VARIABLES                                               //
////////////////////////////////////////////////////////////////////////////////////////////////////

	private static boolean sFirstLaunch = true;
	/**
	 * -1 means the color is not resolved yet. onCreate fills it from AppColors, and the default
	 * share text passes it to AppColors.getName.
	 */
	int accentColor = -1;
	/**
	 * requestCode and requestIndex hold a pending sound request: the menu group (1 to 3) and the
	 * playlist index; -1 when none.
	 */
	private int requestCode = -1;
    private int requestIndex = -1;
	// Playlist of items.
	private Playlist playlist;
	/**
	 * Set in onCreate and used without null checks in several handlers, so the layout set by
	 * setContentView must contain R.id.recycler.
	 */
	protected RecyclerView recyclerView;
	/**
	 * Shared by refreshPlaylistView, which scrolls to the saved row, and by savePlaybackState,
	 * which records the first fully visible row.
	 */
	protected LinearLayoutManager layoutManager;
    // Service connections for playback service
	private boolean serviceBound = false;
	/**
	 * Set when onStart issues bindService, and cleared in onStop only if the connection was made.
	 * Together with serviceBound it keeps onStart from binding twice.
	 */
	private boolean serviceBinding = false;
	/**
	 * Set in onServiceConnected and cleared in onDestroy. Between onStop and onDestroy it may
	 * still hold the last service.
	 */
	private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * True only for a fresh launch that was not opened from the notification. autoPlayTrack, the
     * index from the launch intent's AutoPlayTrack extra or -1, takes precedence over it. Both are
     * consumed once, by onServiceConnected or by refreshPlaylistView, whichever first finds both
     * the list and the service.
     */
    private boolean autoPlayPending;
    /**
     * Mirrors the title text last passed to setTrackTitle. It is compared with the no-track string
     * to decide whether a new title may overwrite it, and it is saved across recreation under
     * StatusText.
     */
    private String statusText;
	// Cache service connection
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
    /**
     * Cleared when the cache service disconnects.
     */
    private ProgressTracker cacheSession;
    // Local broadcast manager for the service broadcasts
    private LocalBroadcastManager broadcastManager;
    // Auto play
    private int autoPlayTrack = -1;
    // Last source that returned no track info
    volatile String lastBadSource;
	// Handler for timed actions
	private final Handler handler = new Handler();
	// Display rotation at creation
	private int lastRotation = -1;
	// Background task that syncs the cache states
    private CacheSyncTask cacheSyncTask;
    // Track info fields
    AudioItem pendingItem;
    /**
     * pendingItem is the track whose info is being fetched, and metadataTask is the running
     * lookup. pendingItem is saved so a recreated activity knows a lookup was under way, which
     * makes onCreate load the list with a max age of 0. The cancel listener of dialog 3 and
     * onDestroy both cancel the task.
     */
    TrackInfoTask metadataTask;
    /**
     * These are the texts shown in the track-info dialog. showTrackInfo fills them, and
     * onSaveInstanceState saves them so onPrepareDialog can rebuild the dialog after rotation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The scroll offset of the track-info dialog, restored by a posted scrollTo in
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * True while dialog 2 is up. showTrackInfo sets it, and the dialog's OK button and cancel
     * clear it.
     */
    boolean showingTrackInfo;
    /**
     * Inflated by onCreateDialog for dialog 2 and filled by onPrepareDialog. onSaveInstanceState
     * also reads it for the scroll offset.
     */
    private View trackInfoView;
    // Menu item for options menu that we need to update visual state of
    private MenuItem refreshMenuItem;
	/**
	 * True when the track arrays need the playlist manager. In that case the list is loaded from
	 * file, saved on stop and refreshed on restart.
	 */
	private boolean playlistExpandable;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean configChanging;
	// Playing state member variables
	private boolean refreshPending;
	/**
	 * refreshNeeded decides whether the refresh menu item is kept. refreshPending holds a spin
	 * request made before the menu existed. Both are saved across recreation.
	 */
	private boolean refreshNeeded;
	/**
	 * Read again from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * A single Toast reused by showToast, so a new message replaces the one on screen instead of
	 * queueing behind it.
	 */
	private Toast toast = null;
	// UI views
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;
	private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Both tints start at the same fixed color. applyThemeColor replaces them in onCreate and
     * again when the toolbar swatch is ready.
     */
    private int activeTint = -536870913;
    private int inactiveTint = -536870913;
    /**
     * The background color applied to the music controls container once the toolbar swatch reports
     * one.
     */
    private int toolbarColor;
	// Menu event handling
	private boolean ringtoneMenuEnabled = true;
	/**
	 * These flags gate the context-menu entries built in onCreateContextMenu and the matching
	 * cases in onContextItemSelected. shareActionEnabled decides whether share is shown as an
	 * action or removed from the options menu.
	 */
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	// Visibility toggled by the blinker
	private boolean blinkVisible = false;
    // Determine if the activity parent is reachable (via a parent hierarchy)
    private static AndromoActivity.ParentActivityChecker reachability = new AndromoActivity.ParentActivityChecker();
    // Blinks the play position while playback is paused
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // Each run shows or hides the current-time view and flips blinkVisible, so successive
            // runs alternate. stopBlinking makes the view visible again after stopping.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
	
////////////////////////////////////////////////////////////////////////////////////////////////////
//                                        OVERRIDDEN METHODS                                      //
////////////////////////////////////////////////////////////////////////////////////////////////////
	
 	@Override
	public void onCreate(Bundle savedInstanceState) {
        // Order matters here. broadcastManager must exist before onStart registers receivers. The
        // list view and layout manager must exist before any list is shown or auto-play looks up
        // an adapter item.
        super.onCreate(savedInstanceState);
        // Local broadcast manager for receiving service broadcasts
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Set title in Toolbar
        setToolbarTitle(R.string.Audio219526_activity_title);
		// Inflate the music controls
		ViewStub musicControlsView = (ViewStub)findViewById(R.id.music_controls);
		if (musicControlsView != null) {
			// setInflatedId(View.NO_ID) lets the inflated root keep the id from its own layout,
			// because ViewStub only renames the root when the id is something other than NO_ID.
			musicControlsView.setLayoutResource(R.layout.music_controls);
		    musicControlsView.setInflatedId(View.NO_ID);
            View controlsView = musicControlsView.inflate();
		    // A null result hides the stub instead of leaving an empty placeholder.
		    if (controlsView == null) {
		        musicControlsView.setVisibility(View.GONE);
		    }
		}
	    // Playback controls; play, pause.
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
        // Skip previous and next
        ImageButton previousButton = (ImageButton)findViewById(R.id.prev);
        // All six control views share onClick, which tells them apart by view id.
        if (previousButton != null) {
            previousButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // If we know the items in the list will not change the size of the layout, set to true,
        // has performance benefits.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Set the accent color for other controls
        if (accentColor == -1) {
            accentColor = AppColors.getAccentColor(this);
        }
        
        // Load saved instance state variables
        boolean gettingTrackInfo = false;
        // fromNotification is assigned in both branches below, so it always has a value before
        // autoPlayPending is decided.
        boolean fromNotification;
        // The keys read here must match those written in onSaveInstanceState. A change to one side
        // needs the same change on the other.
        if (savedInstanceState != null) {
            // Set current showing track info, we need to know for onPrepareDialog
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadSource = savedInstanceState.getString("LastBad7Html");
            // Item whose track info was being fetched
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A stored pendingItem marks a lookup that was under way. It makes the load of the
            // saved list below use a max age of 0.
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // Get status text and set it as the label
    		statusText = savedInstanceState.getString("StatusText");
    		// A restored status text is shown at once, before any service has connected.
    		if (statusText != null) {
    			setTrackTitle(statusText);
    		}
    		// Audio activity members
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } 
        // Check if we were launched with a pending auto-play request
        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack is read on every creation, including recreation after rotation.
            // autoPlayPending, by contrast, is set only for a fresh launch.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // Example: a first launch from the launcher sets autoPlayPending. A launch whose intent
        // has fromNotification set to true, or any recreation with saved state, leaves it false.
        if (savedInstanceState == null && fromNotification == false) {
            autoPlayPending = true;
        } else {
            autoPlayPending = false;
        }
	    // If the manager is still loading or expanding, no new request is sent, and its result
	    // arrives through PlaylistManagerReceiver. On a fresh start playlistExpandable and
	    // refreshNeeded are computed here; otherwise they keep their restored values.
	    if (Audio219526_PlaylistManager.isLoadingOrExpanding(this)) {
		    if (savedInstanceState == null) {
		        playlistExpandable = Playlist.isExpandable(this, R.array.Audio219526_track_types, R.array.Audio219526_track_files);
		        refreshNeeded = playlistExpandable;
		    }
		    // If expanding start the spinner animation, we will stop it when we get the message.
		    if (Audio219526_PlaylistManager.isExpanding(this)) {
		        startRefreshAnimation();
		    }
		} else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio219526_track_types, R.array.Audio219526_track_files);
            if (playlistExpandable) {
                // The list is loaded from the manager's file with a max age of 0 while track info
                // is shown or being fetched, and with 86400000 ms otherwise. A PLAYLIST_NOT_LOADED
                // answer falls back to expandPlaylist.
                refreshNeeded = true;
                // If playlist is expandable, attempt to load it in from local storage
                loadPlaylist(showingTrackInfo || gettingTrackInfo ? 0L : 86400000L);
            } else {
                // If playlist is not expandable, just build it from the resources
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // Same id, source, modes and owner as in expandPlaylist, so a list
                // built here and one expanded later are set up alike.
                builder.id = "Audio219526/playlist_698021_495624_219526";
                // The four arrays give each track's file, title, description and type at the same
                // index.
                builder = builder.fromResources(this, 
		                R.array.Audio219526_track_files,
                		R.array.Audio219526_track_titles,
                		R.array.Audio219526_track_descriptions,
                		R.array.Audio219526_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                // audioService is still null in a new instance, so the auto-play part of
                // refreshPlaylistView does nothing here. onServiceConnected serves it after
                // onStart binds.
                refreshPlaylistView();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Get and display an ad
		AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		// Remember the current rotation
	    Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
      	// Set the default tint for play/stop buttons and so on based on the theme
		applyThemeColor(-1);
	}

	///////////////////////////////////
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Save track info state - current pending item so we don't start two outstanding tasks for the same one.
		if (pendingItem != null) {
		    outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		// Save last bad source
		outState.putString("LastBad7Html", lastBadSource);
		// Save whether we are showing track info dialog or not
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is taken from the live dialog only while it is showing. Otherwise the
		// key is not written, and onCreate reads its default of 0.
		if (showingTrackInfo && trackInfoView != null) {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
		// Save the current info fields
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		// The refresh and expandability flags are saved so that onCreate can skip recomputing them
		// while the manager is busy.
		outState.putBoolean("StartProgressWhenActionReady", refreshPending);	
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		// Save the current status text
		outState.putString("StatusText", statusText);		
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// The flag is reset in onPause. Between the two calls it records that a configuration
		// change is recreating the activity.
		configChanging = true;
	    return super.onRetainCustomNonConfigurationInstance();
	}
	
	///////////////////////////////////
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.audio_list_options_menu, menu);
	    // Handle showing or hiding the share option, by showing as an action or removing it.
		if (shareActionEnabled) {
		    // With shareActionEnabled, the share item is pinned as an action with its icon.
		    // Otherwise the item is removed from the menu.
		    MenuItem shareItem = menu.findItem(R.id.share);
		    if (shareItem != null) {
		        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
		    }
		} else {
			// Otherwise, just ensure it's hidden.
			menu.removeItem(R.id.share);
		}
		if (refreshNeeded) {
		    // refreshMenuItem is kept so that startRefreshAnimation and stopRefreshAnimation can
		    // expand or collapse its action view. A spin requested before the menu existed starts
		    // now.
		    refreshMenuItem = menu.findItem(R.id.refresh);
		    if (refreshPending) {
		        startRefreshAnimation();
		    }
		} else {
			// Otherwise, just ensure it's hidden.
		    refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
	    return super.onCreateOptionsMenu(inflater, menu, false);
	}

	///////////////////////////////////////
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// handled starts as true. Any case that sets it to false also hands the item to the
		// superclass, and the superclass's answer is returned.
		boolean handled = true;
		final int itemId = item.getItemId();
		switch (itemId) {
		case R.id.goto_current_track: {
		    int message = R.string.no_current_track;
		    Toast.makeText(Audio219526.this, message, Toast.LENGTH_LONG).show();
			break;
		}
		// The shuffle items change the mode and then also let the superclass see the selection.
		case R.id.shuffle_mode_off:
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.shuffle_mode_on:
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
        // The repeat items count as handled only when a list exists. Without one they go to the
        // superclass and the mode is not changed.
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            } else {
                handled = false;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            } else {
                handled = false;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            } else {
                handled = false;
            }
            break;

		// The scroll position and playback state are saved before re-expanding, so
		// refreshPlaylistView can scroll back to the saved row when the new list arrives.
		case R.id.refresh:
			// Refresh the playlist
		    savePlaybackState();
			expandPlaylist();
			getEventName();
            getActivityTitleForAnalytics();
			break;
		case R.id.share: {
		    String shareText = "";
		    Intent shareIntent = null;
		    // The share text prefers the service's now-playing text, with the item's URI added for
		    // remote items. Without a track in the service it uses this list's current item
		    // through buildNowPlayingText. With no text at all it uses a default line built from
		    // AppColors.getName.
		    if (audioService != null && audioService.hasTrack()) {
		    	// Audio service has a track
	            String trackTitle = audioService.getNowPlayingText();
	            // Example: now-playing text "Song A" on a remote item with URI U gives
	            // listening_to("Song A"), a space, then U. The no-track string is never used as a
	            // title.
	            if (trackTitle != null && trackTitle.length() > 0 && trackTitle.equals(getString(R.string.no_track)) == false) {
	                shareText = getString(R.string.listening_to, trackTitle);
	            }
	            // If it's remote, include the URL.
	            AudioItem currentItem = audioService.getCurrentItem();
	            if (currentItem != null && currentItem.isRemote()) {
	                if (shareText.length() > 0) {
	                    shareText += " ";
	                }
	                shareText += currentItem.uri;
	            }
		    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
		    	// No track in the service, so use the current playlist item
		        shareText = buildNowPlayingText(playlist.getCurrentItem());
	        }
	        // If there is no text, use the default share text
            if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to, AppColors.getName(Audio219526.this, accentColor));
            }
            // Set up the intent and start the share dialog
	        shareIntent = new Intent(Intent.ACTION_SEND);
	        shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(shareIntent);
	    	break;
		}
		case R.id.stop:
			// Stop is sent as a service intent with the service's own stop action and class. With
			// no service bound nothing happens.
			if (audioService != null) {
		        Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
		        startService(serviceIntent);
			}
			break;
		default:
			handled = false;
			break;
		}
		if (handled == false) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			} else {
				return false;
			}
		} else {
			return true;
		}
	}

	///////////////////////////////////
	@Override
	protected void onPause() {
		// Saves the visible row and the list's playback state each time the screen leaves the
		// foreground.
		super.onPause();
		// Save the playback state
		savePlaybackState();
		// Clear the config changing flag
		configChanging = false;
	}
	
	///////////////////////////////////
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
    protected void onRestart() {
        super.onRestart();
        // Only an expandable list is refreshed on return. EXPANDED starts a new expansion, and
        // SAVED reloads the file with the same max age that onCreate uses. Any other status leaves
        // the list as it is.
        if (playlistExpandable) {
    		AdHelper.refresh();
    		PlaylistStatus status = Audio219526_PlaylistManager.getStatus(this);
    		if (status == PlaylistStatus.EXPANDED) {
    		    expandPlaylist();
    		} else if (status == PlaylistStatus.SAVED){
    		    loadPlaylist(86400000L);
		    }
		}
    }
	
	@Override
    protected void onStart() {
        super.onStart();
        // Set the default player type (we may have come back from settings which might have changed it)
		playerType = PodcastPreferences.getPlayerType(this);
        // Bind to the audio service
		if (serviceBound == false && serviceBinding == false) {
			// Set before bindService, so a second onStart that runs before the connection arrives
			// does not bind again.
			serviceBinding = true;
			// The START action and a player type of 0 reach the service through the binding
			// intent.
			Intent bindIntent = new Intent("com.galrotia.lagupramukalengkap.audio.action.START", null, this, AudioService.class);
			bindIntent.putExtra("com.galrotia.lagupramukalengkap.extra.PLAYER_TYPE", 0);
			bindService(bindIntent, serviceConnection, BIND_AUTO_CREATE);
		}
		// Bind to the cache service; cacheConnection points it at this activity's cache files
		// and syncs the list.
		if (cacheBound == false) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}
		// Start receiving service broadcasts
        if (audioServiceReceiver == null) {
            // Set up filter to get all broadcast messages
            IntentFilter filter = new IntentFilter("com.galrotia.lagupramukalengkap.broadcast.STATE_CHANGED");
            // The five actions cover the state, now-playing text, position, track-change and error
            // broadcasts that AudioServiceReceiver handles.
            filter.addAction("com.galrotia.lagupramukalengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.galrotia.lagupramukalengkap.broadcast.POSITION_CHANGED");
            filter.addAction("com.galrotia.lagupramukalengkap.broadcast.TRACK_CHANGED");
            filter.addAction("com.galrotia.lagupramukalengkap.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Receivers are created once per start and nulled in onStop, so each onStart registers
            // a fresh one.
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            // Set up filter to get all broadcast messages
            IntentFilter filter = new IntentFilter("com.galrotia.lagupramukalengkap.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.galrotia.lagupramukalengkap.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            // These actions carry the Audio219526 manager prefix and match the ones tested in
            // PlaylistManagerReceiver.
            IntentFilter filter = new IntentFilter("com.galrotia.lagupramukalengkap.Audio219526.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.galrotia.lagupramukalengkap.Audio219526.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.galrotia.lagupramukalengkap.Audio219526.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.galrotia.lagupramukalengkap.Audio219526.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.galrotia.lagupramukalengkap.Audio219526.PlaylistManager.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        playlistManagerReceiver = new PlaylistManagerReceiver();
	        if (playlistManagerReceiver != null) {
	            broadcastManager.registerReceiver(playlistManagerReceiver, filter);
	        }
        }
        // With no service connected yet, this draws the stopped, no-track state.
        // onServiceConnected redraws once the binding completes.
        updatePlaybackUi();
    }

	///////////////////////////////////
	@Override
    protected void onStop() {
        super.onStop();
        // Save the playlist.
        boolean savingOrExpanding = Audio219526_PlaylistManager.isSavingOrExpanding(this); 
        // An expandable list is saved on every stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable && savingOrExpanding == false) {
            savePlaylist();
        }
        // Stop the cache synchronisation task
        if (cacheSyncTask != null) {
            // cancel(true) may interrupt the worker. AsyncTask then skips onPostExecute, so no
            // redraw follows the stop.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Disconnect from the cache service
        if (cacheBound == true) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        
		// Disconnect from service; update flag used in onStart to start the service
		if (serviceBound == true) {
			// serviceBinding is reset together with serviceBound, so the next onStart issues a new
			// bind.
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		// Unregister the receivers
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
    	// Null out references to views
        trackTitleView = null;
        // Both views are dropped here. setTrackTitle and updatePlaybackUi look them up again on
        // their next use.
        seekBar = null;
        // Stop the spinning refresh button
        stopRefreshAnimation();
    }
	
	///////////////////////////////////
	@Override
    protected void onDestroy() {
        // Cancel any running track info task
        if (metadataTask != null) {
            // The running lookup is cancelled, and the lookup state is cleared along with the
            // service reference.
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    ///////////////////////////////////
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    	super.onRestoreInstanceState(savedInstanceState);
    }
    
    ///////////////////////////////////
	// Create the track info dialogs
    
	@Override
	protected Dialog onCreateDialog(final int id) {
    	AlertDialog.Builder builder; 
    	Dialog dialog; 
    	LayoutInflater inflater = LayoutInflater.from(Audio219526.this);
    	Dialog result = null;
        switch (id) {
        case 2:
        	// Track info dialog
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            // Dialog 2 holds the track-info layout. onPrepareDialog fills it every time it is
            // shown, because onCreateDialog runs only once per managed dialog id until
            // removeDialog is called.
            builder = new AlertDialog.Builder(Audio219526.this)
	        	.setTitle(R.string.track_info_dialog_title)
	        	.setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int whichButton) {
                        // OK and cancel both clear showingTrackInfo, so the dialog is not restored
                        // after the next recreation.
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				});
            dialog = builder.create();
            result = dialog;
            break;
        case 3:
            // Getting track info dialog
            ProgressDialog progress = new ProgressDialog(this);
            // Dialog 3 is an indeterminate spinner shown while a lookup runs. showTrackInfo
            // removes it when the result is ready.
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    // Cancelling stops the lookup and removes dialog 3, so the next showDialog(3)
                    // builds it again and onPrepareDialog starts a new lookup. With no task
                    // running, the dialog is just dismissed.
                    if (metadataTask != null) {
                        metadataTask.cancel(true);
                        metadataTask = null;
                        pendingItem = null;
                        removeDialog(3);
                    }
                }
            });
            result = progress;
            break;
        default:
            // Any other id goes to the superclass.
            return super.onCreateDialog(id);
        }
        return result;
    }
	
    ///////////////////////////////////
    // Prepare for dialog (for configuration changes)
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
        case 2:
            // If not showing, no track info dialog so return
            if (showingTrackInfo == false || trackInfoView == null) {
                // After recreation the framework shows managed dialogs again. Without the restored
                // flag or the inflated view there is nothing to fill.
                return;
            }
            // Main title
            TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (title != null) {
                // A null or empty title is replaced by the track_has_no_title string.
                title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? 
                        trackInfoTitle : getString(R.string.track_has_no_title));
            }
            // Artist text view
            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            TextView content = (TextView)trackInfoView.findViewById(R.id.artist_text);
            // Each optional section (artist, album, year, stream status and description) hides its
            // heading, divider and text together when its value is null or empty. Otherwise it
            // shows all three, with the text set.
            if (trackInfoArtist == null || trackInfoArtist.length() == 0)  {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (content != null) {
                    content.setVisibility(View.GONE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (content != null) {
                    content.setText(trackInfoArtist);
                    content.setVisibility(View.VISIBLE);
                }
            }
            // Album text view
            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            content = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum == null || trackInfoAlbum.length() == 0)  {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (content != null) {
                    content.setVisibility(View.GONE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (content != null) {
                    content.setText(trackInfoAlbum);
                    content.setVisibility(View.VISIBLE);
                }
            }
            // Year text view
            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            content = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear == null || trackInfoYear.length() == 0)  {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (content != null) {
                    content.setVisibility(View.GONE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (content != null) {
                    content.setText(trackInfoYear);
                    content.setVisibility(View.VISIBLE);
                }
            }
            // Shoutcast text view
            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            content = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0)  {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (content != null) {
                    content.setVisibility(View.GONE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (content != null) {
                    content.setText(trackInfoShoutcast);
                    content.setVisibility(View.VISIBLE);
                }
            }
            // Description text view
            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            content = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription == null || trackInfoDescription.length() == 0)  {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (content != null) {
                    content.setVisibility(View.GONE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (content != null) {
                    content.setText(trackInfoDescription);
                    content.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
	                    // Posted so the scroll runs after the dialog has been laid out. It
	                    // restores trackInfoScrollY, which is 0 for a fresh dialog.
	                    scrollView.post(new Runnable() { 
	                        @Override
	                        public void run() { 
	                        	scrollView.scrollTo(0, trackInfoScrollY); 
	                    	}
	                    });
                    }
                }
            }
            break;
        case 3:
            // If not set, no track to find metadata on, so return
            final AudioItem item = pendingItem;
            // With no item the progress dialog is removed and a failure toast is posted, and no
            // lookup starts.
            if (item == null) {
                if (handler != null) {
                    handler.post(new ToastFailureTask(this));
                }
                return;
            }
            // Live streams: fetch the stream metadata
            if (item.type.isLiveStream()) {
            	// A live stream is fetched only if its URI differs from lastBadSource, the last
            	// URI that failed. A URI already known as bad goes straight to showTrackInfo with
            	// TrackResult.empty(), which gives a dialog without stream data.
            	if (isNewSource(item.uri)) {
            		pendingItem = item;
    	            MetadataFetchTask.ResultListener listener = new MetadataFetchTask.ResultListener() {
    					@Override
    					public void onResult(TrackResult result) {
    						showTrackInfo(item, result);
    					}

    					@Override
    					public void onError(String src, int status) {
    						// Only statuses -3 and -1 mark the source as bad. The listener shows
    						// nothing for any error.
    						switch (status) {
    						case -3:
    						case -1:
    							lastBadSource = src;
    						}
    					}
    	            };
                    MetadataFetchTask fetchTask = new MetadataFetchTask(listener);
                    metadataTask = fetchTask;
                    // showTrackInfo posts its work through handler, so the dialog is changed on
                    // the activity's thread whichever thread delivers onResult.
                    fetchTask.execute(new String[] { item.uri });
            	} else {
            		showTrackInfo(item, TrackResult.empty());
            	}
            } else {
                // Read the file info and show it in the track info dialog
                pendingItem = item;
                // TrackInfoLoadCallback is handed this activity and the item, and it receives the
                // result from whichever metadata task runs below.
                final TrackInfoCallback listener = new TrackInfoLoadCallback(this, item);
                if (item.isAsset()) {
                	// Read the info from the file in the APK's assets
                	AssetMetadataTask assetMetadataTask = new AssetMetadataTask(listener);
                    metadataTask = assetMetadataTask;
                    try {
                    	// Example: folder "songs" and uri "a.mp3" open the asset "songs/a.mp3". A
                    	// null or empty folder opens the uri as given.
                    	String assetPath = item.uri;
                    	String folder = (playlist != null) ? playlist.folder : null;
                    	// Prepend optional folder name to make proper relative path
                    	if (folder != null && "".equals(folder) == false) {
                    		assetPath = folder + "/" + assetPath;
                    	}
	                    // openFd throws IOException when the asset is absent or cannot be opened
	                    // as a file descriptor, which leads to the fallback below.
	                    assetMetadataTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
                    } catch (IOException e) {
						e.printStackTrace();
				        // On failure the lookup state is cleared and an info dialog with the item's
				        // own title and description is shown.
				        metadataTask = null;
				        // The lookup state is cleared before posting, so a later showDialog(3)
				        // starts a fresh lookup.
				        pendingItem = null;
						if (handler != null) {
				            handler.post(new TrackInfoFallbackTask(this, item));
				        }
					}
                } else {
                    // An item that is neither a live stream nor an asset is read from its URI as a
                    // file.
                    FileMetadataTask fileMetadataTask = new FileMetadataTask(listener);
                    metadataTask = fileMetadataTask;
                    fileMetadataTask.execute(new String[] { item.uri });
                }
            }
            break;
        }
    }
    
	///////////////////////////////////////////////////////
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
	    // Runs each time the menu is shown, so the checked shuffle and repeat entries follow the
	    // saved preferences.
	    MenuItem item = menu.findItem(R.id.shuffle_mode);
	    if (item != null) {
	        SubMenu shuffleMenu = item.getSubMenu();
	        if (shuffleMenu != null) {
        	    Playlist.ShuffleMode mode = getShuffleMode();
    	        int id;
    	        if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
    	            id = R.id.shuffle_mode_off;
    	        } else {
    	            id = R.id.shuffle_mode_on;
    	        }
	            item = shuffleMenu.findItem(id);
	            if (item != null) {
	                item.setChecked(true);
	            }
	        }
	    }
	    item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu repeatMenu = item.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                // Example: ONE_TRACK checks repeat_mode_single, ALL_TRACKS checks repeat_mode_all,
                // and OFF or any other value checks repeat_mode_off.
                int id = R.id.repeat_mode_off;
                switch (mode) {
                case ONE_TRACK:
                    // Repeating current track
                    id = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    // Repeating all tracks in list
                    id = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }
                item = repeatMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
	
	@Override
    public void onBackPressed() {
        super.onBackPressed();
    }

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
	    // Request codes 1, 2 and 3 mirror the context-menu groups for ringtone, notification and
	    // alarm. requestIndex holds the playlist index chosen there. A denied or empty result
	    // starts nothing.
	    switch (requestCode) {
        case 1:
            // An empty grantResults array, which a cancelled request produces, counts as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            	startSetRingtone(requestIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;

        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startSetRingtone(requestIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startSetRingtone(requestIndex, RingtoneManager.TYPE_ALARM);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
	    // The pending choice is cleared after every result, including codes passed to the
	    // superclass.
	    this.requestCode = -1;
        this.requestIndex = -1;

	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
	    // Code 50 is the write-settings screen opened by requestWriteSettingsPermission.
	    // resultCode is not used; canWriteSettings is checked again instead. If access was
	    // granted, the stored choice moves on to the storage-permission step; otherwise the choice
	    // is dropped.
	    if (requestCode == 50) {
            if (canWriteSettings() == true) {
                if (this.requestCode != -1 && requestIndex != -1) {
                    requestSoundPermissionAndSet(this.requestCode, requestIndex);
                }
            } else {
                this.requestCode = -1;
                requestIndex = -1;
            }
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	///////////////////////////////////////////////////////
	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();
			if (viewId == R.id.play) {
			    if (audioService != null) {
    			    // Play hands this list to the service and sends the list's current index, or 0
    			    // without a list. With no service bound, the press does nothing.
    			    audioService.setPlaylist(playlist);
    	            audioService.startPosition = 0;
    			    // Pressed play - create intent and start playback service
                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    serviceIntent.putExtra("com.galrotia.lagupramukalengkap.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.galrotia.lagupramukalengkap.extra.PLAYER_TYPE", 0);
			        startService(serviceIntent);
	                getEventName();
	                getActivityTitleForAnalytics();
			    }
			} else if (viewId == R.id.pause) {
			    // Pause and stop are sent whichever list the service is on.
			    if (audioService != null) {
			        // Pressed pause
					Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
			} else if (viewId == R.id.prev) {
                // isCurrentPlaylistPlaying is false when audioService is null, so the service is
                // present in the first branch. If the service is on this list, the service moves.
                // Otherwise only this list's index moves and the rows redraw, so a later play
                // starts from there.
                if (isCurrentPlaylistPlaying()) {
                    Intent serviceIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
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
            } else if (viewId == R.id.next) {
                // Works like previous, using next(MANUAL) for the move within the list only.
                if (isCurrentPlaylistPlaying()) {
                    Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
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
            } else if (viewId == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast
                // naming the new state.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
                // toast for each step.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                    
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
                }
            }
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
        AudioItem audioItem;
        final int itemId = item.getItemId();
        // An item id of -1 is not a row index, so such items go straight to the superclass.
        if (itemId == -1) {
            // Test for -1 default value, don't get menu item contents if it's not one of ours.
            return super.onContextItemSelected(item);
        }
        // The group id picks the action. In every case the item id is the playlist index of the
        // long-pressed row.
        switch (item.getGroupId()) {
        case 1:
            if (ringtoneMenuEnabled) {
            	// Setting a sound needs write-settings access first, then the storage permission.
            	// requestCode and requestIndex carry the choice across both steps.
            	if (canWriteSettings() == true) {
                    // With write-settings access, the storage step runs at once. Without it, the
                    // settings screen is offered first and onActivityResult resumes the request.
                    // Either way the menu item is consumed here.
                    requestSoundPermissionAndSet(1, itemId);
                } else {
                    requestWriteSettingsPermission(1, itemId);
                }
            	return true;
            }
            break;
        case 2:
            if (notificationMenuEnabled) {
                if (canWriteSettings() == true) {
                    requestSoundPermissionAndSet(2, itemId);
                } else {
                    requestWriteSettingsPermission(2, itemId);
                }
                return true;
            }
            break;
        case 3:
            if (alarmMenuEnabled) {
                if (canWriteSettings() == true) {
                    requestSoundPermissionAndSet(3, itemId);
                } else {
                    requestWriteSettingsPermission(3, itemId);
                }
                return true;
            }
            break;
        case 4:
            if (shareMenuEnabled) {
                Intent intent = null;
                AudioItem selectedItem;
                // A valid row produces a plain-text send intent. A missing playlist or item shows
                // an error toast, and the item is still reported as handled.
                if (playlist != null ) {
                    selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null) {
                        String shareText = buildNowPlayingText(selectedItem);
                        // If there is no text, use the default share text
                        if (shareText.length() == 0) {
                            shareText = getString(R.string.listening_to, AppColors.getName(Audio219526.this, accentColor));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, shareText);
                    } else {
                        final int message = R.string.error_could_not_get_selected_item;
                        Toast.makeText(Audio219526.this, message, Toast.LENGTH_LONG).show();
                    }
                } else {
                    final int message = R.string.error_no_playlist;
                    Toast.makeText(Audio219526.this, message, Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    startActivity(intent);
                    return true;
                }
            }
            break;
        case 6:
        	if (playlist != null) {
	            audioItem = playlist.getItem(itemId);
	            if (audioItem != null) {
	            	audioItem.type.isLiveStream();
                    // The item is kept in pendingItem and dialog 3 is shown. onPrepareDialog reads
                    // pendingItem and starts the matching lookup.
                    pendingItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        // Downloads one track and gives the cache service a PendingIntent for a PLAY intent on
        // this track, so playback can be started by whoever holds it. A second PendingIntent
        // carries the manager's load intent for the saved playlist file.
        case 11: {
        	if (playlist == null) {
                break;
            }
            audioItem = playlist.getItem(itemId);
            if (audioItem == null || audioItem.isDownloadable() == false || 
                    audioItem.type.isLiveStream() == true) {
                // Can't stream if either not downloadable or a live stream.
                break;
            }
            
            // Download the item and start playback through the pending intent
            int playToken = IdGenerator.next();
            // Request codes come from IdGenerator.next(). The system keeps PendingIntents with
            // different request codes apart even when their intents are otherwise equal.
            Playlist list = playlist;
            String title = audioItem.title;
            Intent playIntent = new Intent("com.galrotia.lagupramukalengkap.audio.action.PLAY", null, this, AudioService.class);
            playIntent.putExtra("com.galrotia.lagupramukalengkap.extra.TRACK_INDEX", itemId);
            playIntent.putExtra("com.galrotia.lagupramukalengkap.extra.PLAYER_TYPE", 0);
            if (list != null) {
                playIntent.putExtra("com.galrotia.lagupramukalengkap.extra.PLAYLIST_ID", list.id);
            }
            // The manager prefix and the list id tell the receiver of the PLAY intent which
            // manager and which list it refers to.
            playIntent.putExtra("com.galrotia.lagupramukalengkap.extra.PLAYLIST_MANAGER_PREFIX", Audio219526_PlaylistManager.getActionPrefix());
            if (title != null && title.isEmpty() == false) {
                playIntent.putExtra("com.galrotia.lagupramukalengkap.extra.TITLE", title);
            }
            // Set the playlist load intent
            Intent loadIntent = Audio219526_PlaylistManager.createLoadIntent(Audio219526.this, "Audio219526_playlist.json");
            playIntent.putExtra("com.galrotia.lagupramukalengkap.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
            PendingIntent pendingIntent = PendingIntent.getService(this, playToken, playIntent, 0);
            if (pendingIntent != null) {
                // With the cache service bound, the download starts directly. Otherwise a DOWNLOAD
                // intent with the same URI and autoplay data starts the service.
                if (audioCacheService != null) {
                    audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                } else {
                    Intent serviceIntent = new Intent("com.galrotia.lagupramukalengkap.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("com.galrotia.lagupramukalengkap.extra.FROM_URI", audioItem.uri);
                    serviceIntent.putExtra("com.galrotia.lagupramukalengkap.extra.AUTOPLAY", true);
                    serviceIntent.putExtra("com.galrotia.lagupramukalengkap.extra.AUTOPLAY_INTENT", pendingIntent);
                    startService(serviceIntent);
                }
                getEventName();
                getActivityTitleForAnalytics();
            } else {
                final int message = R.string.error_unable_to_start_audio_service;
                Toast.makeText(Audio219526.this, message, Toast.LENGTH_LONG).show();
            }
            return true;
        }
        case 12:
        	if (playlist == null) {
                break;
            }
            audioItem = playlist.getItem(itemId);
            // Only downloadable items that are not live streams can be downloaded. Others break
            // out of the switch and are still reported as handled.
            if (audioItem == null || audioItem.isDownloadable() == false || 
                    audioItem.type.isLiveStream() == true) {
                // Can't download if either not downloadable or a live stream.
                break;
            }
            // Download the item in the background
            if (audioCacheService != null) {
                // A plain background download; when sent by intent, autoplay is false.
                audioCacheService.download(audioItem.uri);
            } else {
                Intent serviceIntent = new Intent("com.galrotia.lagupramukalengkap.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                serviceIntent.putExtra("com.galrotia.lagupramukalengkap.extra.FROM_URI", audioItem.uri);
                serviceIntent.putExtra("com.galrotia.lagupramukalengkap.extra.AUTOPLAY", false);
                startService(serviceIntent);
            }
            return true;
        case 13:
            // Cancelling needs the bound cache service. Download and delete send an intent when it
            // is not bound; cancel does not.
            if (playlist != null && audioCacheService != null) {
                audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                	// Attempt to cancel download
                	audioCacheService.cancelDownload(audioItem.uri);
                }
            } 
            break;
        // Both groups play the chosen row through playTrackAt.
        case 14:
        case 15:
            playTrackAt(itemId);
            getEventName();
            getActivityTitleForAnalytics();
            return true;
        // Pause and stop apply only when the service holds this list and the index is valid.
        // Otherwise the item is consumed with no effect.
        case 16:
            if (audioService != null && 
            	playlist != null && 
            	(playlist.isSameAs(audioService.getPlaylist()) && playlist.isValidIndex(itemId))) {
            	audioService.startPosition = 0;
            	audioService.setAutoPlay(false);
		        // Ask the audio service to pause
            	Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(serviceIntent);
            }
            break;
        case 17:
            if (audioService != null && 
        	    playlist != null && 
        	    (playlist.isSameAs(audioService.getPlaylist()) && playlist.isValidIndex(itemId))) {
        	    audioService.startPosition = 0;
        	    audioService.setAutoPlay(false);
        	    // Ask the audio service to stop
        	    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
            break;
        case 18:
            // Reset track progress to 0.
            // Seek the service if it's this track, and clear the cached progress.
            if (audioService != null && playlist != null) {
                // Example: the service is on this list and row 2 is chosen, so the service seeks
                // to 0 and the stored progress for row 2's URI is set to 0. If the service is on
                // another list, only the stored progress is cleared.
                boolean changed = false;
            	if (playlist.isSameAs(audioService.getPlaylist()) && 
            			playlist.isValidIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                    	audioCacheService.setProgress2(playlist.getUri(itemId), 0);
                    }
                    changed = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setProgress2(playlist.getUri(itemId), 0);
                    changed = true;
                }
                if (changed) {
                	// Make sure we update the list
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            return true;

        case 19:
            // Try to clear an item from cache
            if (playlist != null) {
                // With the cache service bound, the item is deleted directly. Otherwise a DELETE
                // intent starts the service.
                audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    if (audioCacheService != null) {
                    	audioCacheService.delete(audioItem.uri);
                    } else {
                        // If service not running, send intent to clear item.
                        Intent serviceIntent = new Intent("com.galrotia.lagupramukalengkap.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        serviceIntent.putExtra("com.galrotia.lagupramukalengkap.extra.FROM_URI", audioItem.uri);
                        startService(serviceIntent);
                    }
                }
            }
            return true;
       default:
            return super.onContextItemSelected(item);
        }
        // Every group that breaks out of the switch still reports the item as handled, including
        // disabled entries and absent lists.
        return true;
	}


    
	///////////////////////////////////
	// Create a context menu when the song list is long-pressed
    
	@Override
    public final void onCreateContextMenu(ContextMenu menu, int itemId) {
        // No menu is built for a missing playlist or for an index the list rejects.
        if (playlist == null || playlist.isValidIndex(itemId) == false) {
            // No playlist or no valid index selected, do not show a context menu
            return;
        }
        // The groups added here must match the cases in onContextItemSelected: 6 for track info,
        // and 1 to 4 for ringtone, notification, alarm and share.
        AudioItem item = playlist.getItem(itemId);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, itemId, 0, R.string.audio_context_menu_track_info);            
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // Set a ringtone if we have a ringtone menu
        if (ringtoneMenuEnabled) {
            // The ringtone entry is offered only on devices that hasTelephony accepts.
            if (hasTelephony() == true) {
                menu.add(1, itemId, 0, R.string.audio_context_menu_ringtone);
            }
        }
        // Set a notification sound if we have notification menu
        if (notificationMenuEnabled) {
            menu.add(2, itemId, 0, R.string.audio_context_menu_notification_sound);
        }
        // Set an alarm sound if we have alarm menu
        if (alarmMenuEnabled) {
            menu.add(3, itemId, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            menu.add(4, itemId, 0, R.string.audio_context_menu_share);
        }
    }
    
    @Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		// Reachability is answered by the shared checker, with the "material" key.
		return reachability.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public final void onItemClick(int position) {
        // Negative positions are ignored. Any other position is played through playTrackAt.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio219526_activity_title);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onToolbarSwatchReady(int color, int defaultTextColor) {
		/* Set the controls background color */
        if (color != -1) {
            // A color of -1 means the swatch gave no color, and the controls keep their
            // background.
            toolbarColor = color;
            LinearLayout controlsContainer = 
                    (LinearLayout)findViewById(R.id.music_controls);
            if (controlsContainer != null) {
                controlsContainer.setBackgroundColor(toolbarColor);
            }
        }
        // Set the tint for play/stop buttons and so on
        applyThemeColor(defaultTextColor);
    }
	
////////////////////////////////////////////////////////////////////////////////////////////////////
//                                            LOCAL METHODS                                       //
////////////////////////////////////////////////////////////////////////////////////////////////////

	private String buildNowPlayingText(AudioItem item) {
	    // Builds "title (artist, album, year)" from only the parts present, appends the URI for
	    // remote items, and uses the URI alone when there is no title. Example: title "Song",
	    // artist "A" and year "1999" on a remote item with URI U give "Song (A, 1999) U". The
	    // result is always wrapped in listening_to.
	    String nowPlayingText = "";
	    if (item != null) {
	        String title = item.title;
	        // If we have a title, append any artist / album / year info
	        if (title != null && title.length() > 0) {
	            String artist = item.artist;
	            String album = item.album;
	            String year = item.year;
	            boolean hasArtist = artist != null && artist.length() > 0;
	            boolean hasAlbum = album != null && album.length() > 0;
	            boolean hasYear = year != null && year.length() > 0;
	            // The first part present follows "(" and later parts follow ", ". The combinations
	            // covered are artist with optional album and year, album with optional year, and
	            // year alone.
	            if (hasArtist || hasAlbum || hasYear) {
	                title += " (";
	                if (hasArtist) {
	                    title += artist;
	                    if (hasAlbum) {
		                    title += ", " + album;
	                    }
	                    if (hasYear) {
		                    title += ", " + year;
	                    }
	                } else if (hasAlbum) {
	                    title += album;
	                    if (hasYear) {
		                    title += ", " + year;
	                    }
	                } else if (hasYear) {
	                    title += year;
	                }
	                title += ")";
	            }
	            // If it's remote, append the URL
	            if (item.isRemote()) {
	                if (title.length() > 0) {
	                    title += " ";
	                }
	                title += item.uri;
	            }
	            nowPlayingText = title;
	        } else if (item.uri != null && item.uri.length() > 0) {
	            nowPlayingText = item.uri;
	        }
	    } 
        return getString(R.string.listening_to, nowPlayingText);
	}
	
	private void requestSoundPermissionAndSet(int aRequestCode, int aId) {
        // The choice is stored before anything else, so the rationale dialog and
        // onRequestPermissionsResult can complete it or drop it.
        requestCode = aRequestCode;
        requestIndex = aId;
	    if (ContextCompat.checkSelfPermission(this, 
	            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
	        // When a rationale should be shown, a confirm dialog explains the request first. OK
	        // asks the system for the permission; cancel or dismissal clears the stored choice.
	        if (ActivityCompat.shouldShowRequestPermissionRationale(this, 
	                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
	            // Show an explanation to the user before requesting the permission
	            showConfirmDialog(getString(R.string.file_save_permission_request), 
	                    new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Request permission
                            ActivityCompat.requestPermissions(Audio219526.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    requestCode);
                            // The system request uses the stored requestCode, set from
                            // aRequestCode above, so the answer reaches the matching case in
                            // onRequestPermissionsResult.
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            // Cancel the operation
                            requestCode = -1;
                            requestIndex = -1;
                            break;
                        default:
                            // Cancel the operation
                            requestCode = -1;
                            requestIndex = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancel the operation
                        requestCode = -1;
                        requestIndex = -1;
                    }
                });
	        } else {
	            // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        aRequestCode);
	        }
        } else {
            // We have permission.
            switch (aRequestCode) {
            // If the permission is already granted, the sound is set at once and the stored choice
            // is cleared. Codes other than 1 to 3 do nothing.
            case 1:
                startSetRingtone(aId, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                startSetRingtone(aId, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                startSetRingtone(aId, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
            }
            // Clear the request code
            requestCode = -1;
            requestIndex = -1;
        }
	}

	private boolean isCurrentPlaylistPlaying() {
    	// True when the service holds a list isSameAs this one, whatever its playback state. False
    	// when there is no service or no list.
    	if (audioService == null || playlist == null) {
        	return false;
        }
		return (playlist.isSameAs(audioService.getPlaylist()));
	}

	private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        // The adapter is created once, with this activity as its listeners and the per-screen row
        // layout. Later calls only swap its playlist.
        if (adapter == null) {
            PlaylistAdapter playlistAdapter = 
        			new PlaylistAdapter(this, this, this, playlist, 
        	                R.layout.audio_list_row_audio219526);
            recyclerView.setAdapter(playlistAdapter);
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        // Scroll to the last viewed item
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        // listIndex is the row that savePlaybackState stored, or 0 when none was saved.
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }                   
        } 
        // Start auto-play if it was requested
        if (playlist != null && audioService != null) {
            // An explicit track from the launch intent wins over the generic pending flag.
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                // Auto-play starts only if the service is stopped, or is paused on a different
                // list. A service that is on this list, or playing another one, is left alone. The
                // request is dropped either way.
                if (audioService.isStopped() || (audioService.isPaused() && sameList == false)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Returning here skips the reset below, which would only clear a flag that is
                // already false.
                if (autoPlayPending == false) {
                    return;
                }
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && sameList == false)) {
                    playTrackAt(0);
                }
            }
            // Cleared even when playback was not started, so auto-play is tried at most once.
            autoPlayPending = false;
        }
	}
	
	private void setPlaylistAndCurrentIndex(Playlist newPlaylist) {
		/* Carry the current index of the service's playlist over to the new playlist
		 * when both contain the same tracks.
		 */
		if (audioService != null && newPlaylist != null) {
			Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null) {
				Playlist.prepare();
				// There are three outcomes. A service list that matches the activity's list keeps
				// its index untouched. An unrelated list returns early, and the service keeps its
				// own list. A list isSameAs the new one has its index recomputed from the service.
				if (oldPlaylist.matches(playlist) == false) {
					if (oldPlaylist.isSameAs(newPlaylist) == false) {
						return;
					}
					// Get the current index
					int pos = oldPlaylist.getCurrentIndex();
					// Example: the service list's index 4 no longer points at the item the service
					// is playing. That item is searched for in the new list, first as a whole item
					// and then by URI only, and the index found becomes current. With no current
					// item, or no match, the index stays as it was.
					if (pos == -1 || AudioItem.areSame(oldPlaylist.getItem(pos), audioService.getCurrentItem()) == false) {
						// Find the current item in the new list, by item first and then by URI only
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							pos = newPlaylist.indexOf(item);
							if (pos == -1) {
								pos = newPlaylist.indexOfUri(item.uri);
							}
						} else {
							pos = -1;
						}
					}
					if (newPlaylist.isValidIndex(pos)) {
						newPlaylist.setCurrentIndex(pos);
					}
				}
				// In both cases that do not return early, the new list takes over the service's
				// playback state.
				newPlaylist.playbackState = audioService.getState();
			}
			// Reached for identical lists, same lists and when the service had no list. startPosition
			// is reset each time the service's list is replaced, as everywhere else in this class.
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}
	
	private SharedPreferences getAppPreferences() {
		return getSharedPreferences("com.galrotia.lagupramukalengkap.AudioActivity", Context.MODE_PRIVATE);
	}
	
	private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
		// Set the playlist and service shuffle modes
		if (playlist != null) {
		    // This list's mode is set first, and the list is shuffled at once when SHUFFLE is
		    // chosen.
		    playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
	    }
	    Playlist servicePlaylist = null;
	    if (audioService != null) {
	    	servicePlaylist = audioService.getPlaylist();
	    }
	    if (servicePlaylist != null) {
	        servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// If the service playlist does not have the same tracks as the activity playlist, shuffle it
				if (playlist == null || servicePlaylist.matches(playlist) == false) {
			        // A service list that matches this one gets the new mode but is not shuffled
			        // again here.
			        servicePlaylist.shuffle();
		        }
			}
	    }
	    updateShuffleIcon(mode);
	    SharedPreferences prefs = getAppPreferences();
	    if (prefs != null) {
	    	SharedPreferences.Editor prefsEdit = prefs.edit();
	    	if (prefsEdit != null) {
	    		prefsEdit.putString("PLAYLIST_MODE", mode.name());
	    		// commit writes the preference before returning, and getShuffleMode reads it back
	    		// from then on.
	    		prefsEdit.commit();
	    	}
	    }
	    // Menu selections pass a null message and show no toast; the shuffle button passes one.
	    if (message != null && message.length() > 0) {
	        showToast(message);
	    }
	}
	
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		// Set the repeat mode in the service and the activity playlist
		if (audioService != null) {
			// The service gets the mode through its own setter, while the list's field is set
			// directly.
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		// Set the item status
		updateRepeatIcon(mode);
		// Save the updated value(s)
	    SharedPreferences prefs = getAppPreferences();
		// Stored by enum name so that getRepeatMode can read it back with valueOf.
		if (prefs != null) {
			SharedPreferences.Editor prefsEdit = prefs.edit();
			if (prefsEdit != null) {
				prefsEdit.putString("REPEAT_MODE", mode.name());
				prefsEdit.commit();
			}
		}
		// If message is not null, show a toast with the message
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	private void loadPlaylist(long maxAgeMillis){
        // Run the playlist manager service to load the playlist
        final String filename = "Audio219526_playlist.json";
        // The manager is given the file name and a max age in milliseconds. Its answer arrives as
        // PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR.
        Intent intent = new Intent("com.galrotia.lagupramukalengkap.Audio219526.PlaylistManager.action.LOAD", null, 
                this, Audio219526_PlaylistManager.class);
        // Set the filename and max age
        intent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }
	
    /**
     * Seeds the manager with a list carrying id, source, modes and owner, then asks it to
     * fill that list from the four track arrays and save it to the file used by loadPlaylist and
     * savePlaylist. The spinner starts here; PLAYLIST_EXPANDED or ERROR_EXPANDING stops it.
     */
    private void expandPlaylist() {
        // Ask the playlist manager to expand the playlist from the track resources
        final int filesResId = R.array.Audio219526_track_files;
        final int titlesResId = R.array.Audio219526_track_titles;
        final int descResId = R.array.Audio219526_track_descriptions;
        final int typesResId = R.array.Audio219526_track_types;
        final String filename = "Audio219526_playlist.json";
        Intent intent = new Intent("com.galrotia.lagupramukalengkap.Audio219526.PlaylistManager.action.EXPAND", null, 
                getApplicationContext(), Audio219526_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio219526/playlist_698021_495624_219526";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = (getShuffleMode());
        builder.repeatMode = (getRepeatMode());
        builder.ownerClassName = getClass().getName();
        // The seeded list is put into the manager's holder before the intent is sent, so it is in
        // place when EXPAND is handled.
        Audio219526_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILES_RES_ID", 
            		filesResId);
        intent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.TITLES_RES_ID", 
                    titlesResId);
        intent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
                    descResId);
        intent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
                    typesResId);
        intent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILENAME", filename);
        // SAVE_AFTER_EXPANDING asks for the result to be written to the same file. This is why the
        // PLAYLIST_EXPANDED branch does not save again.
        intent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }
    
    private void savePlaylist() {
        // Ask the playlist manager to save the current playlist
        final String filename = "Audio219526_playlist.json";
        Intent intent = new Intent("com.galrotia.lagupramukalengkap.Audio219526.PlaylistManager.action.SAVE", null, 
                this, Audio219526_PlaylistManager.class);
        intent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILENAME", filename);
        // The manager reads the list from its static holder, so the list is set there before the
        // SAVE intent goes out. Whatever playlist holds is handed over, null included.
        Audio219526_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

	/**
	 * If the menu item does not exist yet, refreshPending records the request and
	 * onCreateOptionsMenu starts the spin. Otherwise the spin starts now and nothing stays
	 * pending.
	 */
	private void startRefreshAnimation() {
	    boolean pending;
	    if (refreshMenuItem != null) {
	        MenuItemCompat.expandActionView(refreshMenuItem);
	        pending = false;
	    } else {
	        // Menu not created yet, start when it is
	        pending = true;
	    }
	    refreshPending = pending;
	}

	private void stopRefreshAnimation() {
	    // Collapsing is skipped when no menu item exists, but the pending request is cleared
	    // either way.
	    if (refreshMenuItem != null) {
	        MenuItemCompat.collapseActionView(refreshMenuItem);
	    }
	    refreshPending = false;
	}

	private void updateRepeatIcon(Playlist.RepeatMode mode) {
	    ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int drawableId;
            // OFF and unknown values draw the plain icon in the inactive tint. ONE_TRACK draws the
            // single-track icon and ALL_TRACKS the plain icon, both in the active tint applied by
            // the final setColorFilter.
            int color = inactiveTint;
            switch (mode) {
            case OFF:
                drawableId = R.drawable.ic_repeat_black_24dp;
                break;
            case ONE_TRACK:
            	drawableId = R.drawable.ic_repeat_one_black_24dp;
            	color = activeTint;
                break;
            case ALL_TRACKS:
                // Repeating all tracks
                drawableId = R.drawable.ic_repeat_black_24dp;
                imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = activeTint;
                break;
            default:
                drawableId = R.drawable.ic_repeat_black_24dp;
                color = inactiveTint;
                break;
            }
            Drawable drawable = getResources().getDrawable(drawableId);
            imageView.setImageDrawable(drawable);
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
    
    private boolean isNewSource(String source) {
        // False for a null source and for the last source that failed with status -3 or -1.
        return source != null && source.equals(lastBadSource) == false;
    }
    
    /**
     * Ends the track-info lookup.
     */
    void endTrackInfoLookup() {
        metadataTask = null;
        pendingItem = null;
    }

    /**
     * Turns the track-info texts that are not set into empty ones.
     */
    void updateTrackInfoTextdata() {
        trackInfoTitle = trackInfoTitle != null ? trackInfoTitle : "";
        trackInfoArtist = trackInfoArtist != null ? trackInfoArtist : "";
        trackInfoAlbum = trackInfoAlbum != null ? trackInfoAlbum : "";
        trackInfoYear = trackInfoYear != null ? trackInfoYear : "";
        trackInfoShoutcast = trackInfoShoutcast != null ? trackInfoShoutcast : "";
        trackInfoDescription = trackInfoDescription != null ? trackInfoDescription : "";
    }

    /**
     * Opens the track-info dialog at its top.
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    private void showTrackInfo(final AudioItem item, final TrackResult result) {
        // The lookup state is cleared at once, before the dialog work is posted.
        metadataTask = null;
        pendingItem = null;
        // Post the track info dialog if we have a handler
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed rather than dismissed, so the next lookup
                    // builds a fresh one.
                    removeDialog(3);
                    // The result is compared by identity with TrackResult.empty(), which is the
                    // value onPrepareDialog passes for a source already known as bad.
                    if (result != null && result != TrackResult.empty()) {
                        String lineSep = System.getProperty("line.separator");
                        // Example: item title "Radio" and song title "Now" give "Radio", two line
                        // separators, then "Now". An empty song title leaves just "Radio".
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSep + lineSep + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Shoutcast status
                        trackInfoShoutcast = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep +
                        		getString(R.string.metadata_current_listeners, result.currentListeners, result.maxListeners) + lineSep +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSep + 
                                getString(R.string.metadata_max_listeners, result.maxListeners) + lineSep +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        // Without stream data the stream-status text is empty, and onPrepareDialog
                        // hides its section.
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are left empty on this path, so onPrepareDialog hides
                    // those sections. The description comes from the item itself.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // Set before showDialog, because onPrepareDialog runs inside that call and
                    // returns early while the flag is false.
                    showingTrackInfo = true;
                    // Show the track info dialog
                    showDialog(2);
                    isNewSource(item.uri);
                }
            });
        }
    }
    
	///////////////////////////////////
	/**
	 * Starts a CacheSyncTask that brings the cache states of the list up to date.
	 */
	private void syncCache() {
		// The previous run is cancelled first, so only the newest run's result can trigger a
		// redraw.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
		}
		cacheSyncTask = new CacheSyncTask();
		// owner must be set before execute, since doInBackground reads everything through it.
		cacheSyncTask.owner = this;
		cacheSyncTask.execute();
	}

	///////////////////////////////////
	private void startBlinking() {
		if (blinker != null) {
		    blinker.start();
		}
	}
	
	///////////////////////////////////
	private void stopBlinking() {
		// Stop blinking and leave the current time visible
		if (blinker != null && currentTimeView != null) {
		    // The blinker is stopped only once currentTimeView has been found, and the view is
		    // then left visible.
		    blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
		
	private void updatePlaybackUi() {
	    // Looked up on every call, because onStop sets the field to null.
	    seekBar = (SeekBar)findViewById(R.id.seekbar);
	    if (seekBar != null) {
        	// The controls are live only when the service holds this list. Otherwise the seek bar
        	// is disabled and everything shows the stopped, no-track state.
        	if (audioService != null && isCurrentPlaylistPlaying()) {
        		seekBar.setEnabled(true);
        		if (audioService.hasTrack() == true) {
	        		seekBar.setMax(audioService.getDuration());
	        		// If no status text, or status text set to "No track" then update title
	        		if (trackTitleView == null || 
	        				statusText == null || 
	        				statusText.equals(getString(R.string.no_track))) {
	        			// The title is overwritten only when no title view is known yet, or when
	        			// the status text is null or the no-track string, so a message such as an
	        			// error text stays on screen.
	        			setTrackTitle(audioService.getNowPlayingText());
	        		}
	        		int pos = audioService.getPosition();
	        		String timeLabel;
	        		// A value of -1 from the service means the position or duration is not known,
	        		// and it is shown as 0 and 0:00.
	        		if (pos != -1) {
		        		seekBar.setProgress(pos);
		        		timeLabel = TimeFormatter.format(pos);
	        		} else {
		        		seekBar.setProgress(0);
		        		timeLabel = "0:00";
	        		}
	                setCurrentTimeText(timeLabel);
	        		int dur = audioService.getDuration();
	        		if (dur != -1) {
		        		timeLabel = TimeFormatter.format(dur);
	        		} else {
	        			timeLabel = "0:00";
	        		}
	                setTotalTimeText(timeLabel);
	                // Each call made while playing posts another progressUpdater run one second
	                // later.
	                if (audioService.isPlaying() == true) {
	                    seekBar.postDelayed(progressUpdater, 1000);
	                }
        		} else {
	        		seekBar.setProgress(0);
        		}
	    		// The listener is set again on each call. A drag by the user seeks the service
	    		// only when it holds this list, and the time text follows the thumb either way.
	    		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar bar, int progress,
							boolean fromUser) {
						if (fromUser == true && audioService != null) {
							if (isCurrentPlaylistPlaying()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}
	
					@Override
					public void onStartTrackingTouch(SeekBar bar) {
					}
	
					@Override
					public void onStopTrackingTouch(SeekBar bar) {
					}
	    		});
	    		updatePlayPauseButtons(audioService.isPlaying());
        	} else {
        		// This path also redraws the rows after the controls fall back to the stopped
        		// state.
        		seekBar.setEnabled(false);
        		seekBar.setProgress(0);
        		updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                // Tell list adapter to update as well
    			RecyclerView.Adapter adapter = recyclerView.getAdapter();
    			if (adapter != null) {
    				adapter.notifyDataSetChanged();
    			}
        	}
        }
	}
	
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Stops quietly when the service or the seek bar is gone, as after onStop.
			if (audioService == null || seekBar == null) {
				return;
			}
			int position = audioService.getPosition();
			// A position of -1 is passed to the seek bar, which clamps progress to its range, and
			// the time text shows 0:00.
			if (position != -1) {
				seekBar.setProgress(position);
				setCurrentTimeText(TimeFormatter.format(position));
			} else {
				seekBar.setProgress(position);
                setCurrentTimeText("0:00");
			}
			// Re-posts itself every 1000 ms while the service reports playing, so updates end by
			// themselves once playback stops.
			if (audioService.isPlaying() == true) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
		}
	};
	
	private void setCurrentTimeText(String timeStr) {
		// The view is looked up lazily and kept. If the layout lacks the view, this does nothing.
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeStr);
		}
	}
	
	private void setTotalTimeText(String timeStr) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeStr);
		}
	}
	
	private void setTrackTitle(String title) {
		// statusText is updated even when no title view exists, so onSaveInstanceState keeps the
		// latest title.
		statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
	}
	
	private void applyThemeColor(int tintColor) {
        // -1 means no color was supplied. If the toolbar_theme attribute resolves, the text color
        // of that style becomes the active tint.
        if (tintColor == -1) {
            // If no tint color supplied, get it from the attributes for the theme
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                activeTint = ThemeUtils.getTextColor(ThemeUtils.obtainStyle(this, themeId));
            }
        } else {
            activeTint = tintColor;
        }
        // inactiveTint falls back to activeTint. When the theme resolves, it is replaced by the
        // theme's secondary text color.
        inactiveTint = activeTint;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainStyle(this, themeId), activeTint);
        }
        // Play, pause, previous, next, the title and both times get the active tint. The shuffle
        // and repeat indicators start with the inactive tint until their icons are updated.
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleTextView = (TextView) findViewById(R.id.track_title);
        if (trackTitleTextView != null) {
            trackTitleTextView.setTextColor(activeTint);
        }        
        TextView timeCurrentTextView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentTextView != null) {
            timeCurrentTextView.setTextColor(activeTint);
        }
        ImageView previousImage = (ImageView) findViewById(R.id.prev);
        if (previousImage != null) {
            previousImage.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImage = (ImageView) findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotalTextView = (TextView) findViewById(R.id.time_total);
        if (timeTotalTextView != null) {
            timeTotalTextView.setTextColor(activeTint);
        }
    }
	
	private void updatePlayPauseButtons(boolean playing) {
	    boolean show = false;
	    // Exactly one of play and pause is visible, and pause shows only when playing is true and
	    // the service holds this list. Example: updatePlayPauseButtons(true) while the service is
	    // on another list hides pause and shows play.
	    if (playing == true && isCurrentPlaylistPlaying() == true) {
	        show = true;
	    }
	    // If no play button yet, get it, and if we have one, set the visibility
	    // of the play button based on whether it's playing or not
	    if (playButton == null) {
	        playButton = (ImageButton)findViewById(R.id.play);
	    }
        if (playButton != null) {
            if (show == true){
                playButton.setVisibility(View.GONE);            
            } else {
                playButton.setVisibility(View.VISIBLE);          
            }
        }
        // If no pause button yet, get it, and if we have one, set the visibility
        // of the pause button based on whether it's playing or not
	    if (pauseButton == null) {
	        pauseButton = (ImageButton)findViewById(R.id.pause);
	    }
	    if (pauseButton != null) {
	    	if (show == true) {
	            pauseButton.setVisibility(View.VISIBLE);            
	        } else {
	            pauseButton.setVisibility(View.GONE);       
	        }
	    }
	}
	
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = 
        		(ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color;
            // SEQUENTIAL and unknown values draw the shuffle icon in the inactive tint. SHUFFLE
            // keeps the current drawable and takes the active tint.
            switch (mode) {
            case SEQUENTIAL:
            	shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            	color = inactiveTint;
                break;
            case SHUFFLE:
            	color = activeTint;
                break;
            default:
            	shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
	
	private static String getEventName() {
		// Returns "audio_event".
		return "Audio".toLowerCase() + "_event";
	}
	
	private void showConfirmDialog(String message, 
	                                DialogInterface.OnClickListener listener,
	                                DialogInterface.OnCancelListener cancelListener) {
	    // The same listener serves OK and cancel and tells them apart by the which argument. The
	    // cancel listener covers dismissal by the back button.
	    AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
	            .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
	}
	
	private String getSoundTypeName(int type) {
	    int id;
	    switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
	        id = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            id = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            id = R.string.alarm_sound;
            break;
        default:
            // Only the three RingtoneManager types are valid, and the callers in this class pass
            // nothing else.
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
	}
	
	private void startSetRingtone(int itemId, int ringtoneType) {
	    // The checks run in this order: external storage mounted, playlist present, index valid
	    // and item found, not a live stream, and telephony for ringtones. The first check that
	    // fails shows its toast, and nothing is started.
	    boolean hasExtStorage = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (hasExtStorage == false) {
            String caption = getSoundTypeName(ringtoneType);
            Toast.makeText(Audio219526.this, getString(R.string.unable_to_set_no_external_storage, caption), Toast.LENGTH_LONG).show();
        } else {
            AudioItem setItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(itemId)) {
                    setItem = playlist.getItem(itemId);
                }
                if (setItem == null) {
                    int message = R.string.error_could_not_get_selected_item;
                    Toast.makeText(Audio219526.this, message, Toast.LENGTH_LONG).show();
                } else {
                    if (setItem.type.isLiveStream()) {
                        String caption = getSoundTypeName(ringtoneType);
                        Toast.makeText(Audio219526.this, getString(R.string.unable_to_set_live_stream, caption), Toast.LENGTH_LONG).show();
                    } else if (hasTelephony() == false && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Audio219526.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // SetRingtoneService receives the item, the list's folder and the sound
                        // type.
                        Intent intent = new Intent(Audio219526.this, SetRingtoneService.class);
                        intent.putExtra("com.galrotia.lagupramukalengkap.SetRingtoneService.AUDIO_ITEM", setItem);
                        intent.putExtra("com.galrotia.lagupramukalengkap.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.galrotia.lagupramukalengkap.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } 
            } else {
                int message = R.string.error_no_playlist;
                Toast.makeText(Audio219526.this, message, Toast.LENGTH_LONG).show();
            }
        }
	}
	
	private boolean hasTelephony() {
	    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
	    // A null TelephonyManager counts as telephony present. Only PHONE_TYPE_NONE gives false.
	    return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	private Playlist.RepeatMode getRepeatMode() {
	    Playlist.RepeatMode mode = null;
	    SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            // With preferences present the result is never null: a missing key gives OFF, and
            // valueOf either returns a constant or throws on an unknown name. The playlist and
            // service fallbacks are used only when getSharedPreferences returns null.
            String name = prefs.getString("REPEAT_MODE", 
                    Playlist.RepeatMode.OFF.name());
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
	
	private Playlist.ShuffleMode getShuffleMode() {
	    Playlist.ShuffleMode shuffleMode = null;
	    SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            String name = prefs.getString("PLAYLIST_MODE", 
                            Playlist.ShuffleMode.SEQUENTIAL.name());
            // Follows the same rules as getRepeatMode, with PLAYLIST_MODE as the key and
            // SEQUENTIAL as the default name.
            shuffleMode = Playlist.ShuffleMode.valueOf(name);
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
	
	private boolean canWriteSettings() {
	    boolean canWrite = true;
	    // Below VERSION_CODES.M, write-settings access needs no runtime grant, so true is
	    // returned.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
	        canWrite = Settings.System.canWrite(Audio219526.this);
	    }
	    return canWrite;
	}
	
	private void savePlaybackState() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible, and it is stored as 0, the same default that
			// refreshPlaylistView reads.
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if (prefsEditor != null) {
					// Save last viewed item
					prefsEditor.putInt("listIndex", listIndex);
					// Save current player state and playlist index
					if (playlist != null) {
						// The list's playback state name and current index are stored next to the
						// row. getPreferences keeps them in this activity's own preference file.
						prefsEditor.putString("playerState", playlist.playbackState.name());
						prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					prefsEditor.commit();
				}
			}
		}
	}
	
	//////////////////////////////////////////////////////////
	private void requestWriteSettingsPermission(final int aRequestCode, final int aId) {
	    // The choice is stored first so that onActivityResult can resume it once the settings
	    // screen returns.
	    requestCode = aRequestCode;
	    requestIndex = aId;
	    showConfirmDialog(getString(R.string.write_settings_permission_request), 
                new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Request permission - launch settings
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.galrotia.lagupramukalengkap"));
                        // Request code 50 routes the return to onActivityResult, which checks
                        // canWriteSettings again.
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        // Cancel the operation
                        requestCode = -1;
                        requestIndex = -1;
                        break;
                    default:
                        // Cancel the operation
                        requestCode = -1;
                        requestIndex = -1;
                        break;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    // Cancel the operation
                    requestCode = -1;
                    requestIndex = -1;
                }
            });
	}
	
	//////////////////////////////////////////////////////////
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The Toast is created once with empty text. Later calls only change the text and show
            // it again.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            } 
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }
    
	private void playTrackAt(int track) {
        if (playlist != null) {
            // The list's index is set even when nothing is played, so a later play starts at this
            // track.
            playlist.setCurrentIndex(track);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The item is fetched through the adapter rather than the list. Without an adapter, an
        // item at that position or a service, only the index changes.
        AudioItem audioItem = adapter != null ? (AudioItem)adapter.getItem(track) : null;
        if (audioItem != null && audioService != null) {
            // The service gets this list, a reset start position and auto-play turned off before
            // the PLAY intent names the track.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, Audio219526.this, audioService.getClass());
            serviceIntent.putExtra("com.galrotia.lagupramukalengkap.extra.TRACK_INDEX", track);
            startService(serviceIntent);
            // Forget the title view so it is looked up again
            trackTitleView = null;
            // This needs to be after the service is started in case it's not running
            if (serviceBound == false) {
                // When the activity is not bound yet, the same PLAY intent is used to bind, and
                // onServiceConnected redraws the controls. When it is already bound, the controls
                // are redrawn at once.
                serviceBinding = true;
                bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }
}
