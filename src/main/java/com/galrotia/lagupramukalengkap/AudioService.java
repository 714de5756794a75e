/*
 * Plays one Playlist at a time through a MediaPlayer that is created on first use and reset
 * between tracks. onStartCommand maps the PLAY, PAUSE, STOP, NEXT and PREVIOUS intents onto
 * playIndex, pause or resume, stopPlayback and playCurrent. After that, the player's prepared,
 * completion and error callbacks drive playback. Every state change goes through setState, which
 * copies the state into the playlist, broadcasts STATE_CHANGED and refreshes the foreground
 * notification while a track is loaded. Playlists loaded elsewhere come in through the static
 * hand-over methods on the main thread. A PLAY for a playlist the service does not hold waits in
 * waitingPlaylistId until that playlist arrives.
 */
package com.galrotia.lagupramukalengkap;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * The audio player service shared by the playlist screens: plays the tracks of one playlist with a
 * MediaPlayer, follows the playlist's shuffle and repeat modes, reports its state by local
 * broadcasts and shows a playback notification while a track is loaded.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Every state except Stopped counts as a loaded track in hasTrack; Preparing means
     * prepareAsync is running, or a resume is waiting for it to finish.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.galrotia.lagupramukalengkap.";
    private static final String ACTION_START = PREFIX + "audio.action.START";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    /**
     * playCurrent asks AudioCacheService for the map published under this name to find a cached
     * copy of a remote track.
     */
    private static final String CACHE_FILE = "audio_cache.dat";
    private static final String CHANNEL_ID = "audio_player";
    /**
     * The cache services use id 2, so this player notification and theirs stay apart.
     */
    private static final int NOTIFICATION_ID = 1;

    /** The running service, set in onCreate and cleared in onDestroy; read on the main thread. */
    private static AudioService instance;

    /** Where the next prepared track starts, in ms; reset to 0 once used. */
    public int startPosition;

    private MediaPlayer player;
    private boolean prepared;
    private boolean streaming;
    private PlaybackState state = PlaybackState.Stopped;
    private Playlist playlist;
    /** The track loaded in the player, or null. */
    private AudioItem loadedItem;
    private boolean autoPlay;
    /** The id of a playlist asked for by a PLAY intent, with the track to play once it comes. */
    private String waitingPlaylistId;
    /**
     * -1 means no index was asked for, so takePlaylist falls back to the playlist's current index.
     */
    private int waitingIndex = -1;
    /**
     * These are created once, by the first buildNotification, and reused for every later
     * notification.
     */
    private PendingIntent previousIntent, pauseIntent, nextIntent, stopIntent;

    /** Hands a playlist that a playlist service loaded to the running service. */
    public static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    /** Hands a playlist that a playlist service expanded to the running service. */
    public static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    private static void handOver(final Playlist playlist) {
        if (playlist == null) {
            return;
        }
        // Hand-over may be called from any thread; posting to the main looper keeps all access to
        // the instance's fields on the main thread. If no service is running when the post runs,
        // the playlist is dropped.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (instance != null) {
                    instance.takePlaylist(playlist);
                }
            }
        });
    }

    /**
     * Takes a playlist handed over by a playlist service: the one a PLAY intent waits for, or a new
     * copy of the current one while not playing, kept on the current track.
     */
    private void takePlaylist(Playlist newPlaylist) {
        // While a PLAY is waiting, every other playlist is ignored, including fresh copies of the
        // current one.
        if (waitingPlaylistId != null) {
            if (waitingPlaylistId.equals(newPlaylist.id)) {
                // For example, a waiting index of 5 in a playlist of 3 tracks, or a waiting index
                // of -1, uses the new playlist's current index.
                int index = newPlaylist.isValidIndex(waitingIndex) ? waitingIndex : newPlaylist.getCurrentIndex();
                waitingPlaylistId = null;
                waitingIndex = -1;
                setPlaylist(newPlaylist);
                newPlaylist.setCurrentIndex(index);
                // play() set autoPlay, so the waiting PLAY starts its track here and the flag is
                // used up.
                if (autoPlay) {
                    autoPlay = false;
                    playIndex(index);
                }
            }
            return;
        }
        // A fresh copy replaces the held playlist only if it is the same playlist and nothing is
        // playing or preparing; otherwise it is dropped.
        if ((playlist == null) || !playlist.isSameAs(newPlaylist) || isPlaying() || (state == PlaybackState.Preparing)) {
            return;
        }
        // The loaded track, else the current one, is looked up in the new copy so the position
        // survives the exchange; if a paused track is gone from the copy, playback stops.
        AudioItem current = (loadedItem != null) ? loadedItem : playlist.getCurrentItem();
        int index = (current != null) ? newPlaylist.indexOf(current) : -1;
        if (index != -1) {
            newPlaylist.setCurrentIndex(index);
        } else if (hasTrack()) {
            stopPlayback();
        }
        newPlaylist.repeatMode = playlist.repeatMode;
        // The old copy's modes win; switching the copy to SHUFFLE also reshuffles it, so its order
        // fits the mode.
        if (newPlaylist.shuffleMode != playlist.shuffleMode) {
            newPlaylist.shuffleMode = playlist.shuffleMode;
            if (newPlaylist.shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                newPlaylist.shuffle();
            }
        }
        setPlaylist(newPlaylist);
        if (autoPlay) {
            autoPlay = false;
            playIndex(newPlaylist.getCurrentIndex());
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Channels exist from API 26; IMPORTANCE_LOW shows the player notification without sound.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is treated like START: nothing happens and the service keeps running.
        String action = (intent != null) ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            play(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            // PAUSE toggles, so the single pause/play action in the notification serves for both
            // directions.
            if (state == PlaybackState.Paused) {
                resume();
            } else {
                pause();
            }
        } else if (ACTION_STOP.equals(action)) {
            stopPlayback();
        } else if (ACTION_NEXT.equals(action)) {
            // moved runs only when the playlist reports that its current index actually changed.
            if ((playlist != null) && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                moved();
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if ((playlist != null) && playlist.previous()) {
                moved();
            }
        }
        // START and anything else: keep running
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Releasing frees the native player; playCurrent creates a new one if playback starts
        // again.
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
        loadedItem = null;
        setState(PlaybackState.Stopped);
        stopForeground(true);
        // The check keeps a newer instance from being cleared by an older one's onDestroy.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /**
     * PLAY: asks for the playlist by its load intent when the intent names one the service does
     * not have, else plays the given index (the current one without it) or resumes it when paused.
     */
    private void play(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // A PLAY naming another playlist is parked, and the load intent is fired. The loaded
        // playlist comes back through onPlaylistLoaded, and takePlaylist plays the parked index.
        if ((playlistId != null) && ((playlist == null) || !playlistId.equals(playlist.id))) {
            waitingPlaylistId = playlistId;
            waitingIndex = index;
            autoPlay = true;
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // Without a load intent, the request waits until a hand-over with that id happens
            // anyway.
            if (loadIntent != null) {
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    e.printStackTrace();
                }
            }
            return;
        }
        if (playlist == null) {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        // An index of -1 means no index was given, so the current index is played.
        playIndex((index == -1) ? playlist.getCurrentIndex() : index);
    }

    /** Plays a track of the playlist; resumes it when paused on it, leaves it when already playing it. */
    private void playIndex(int index) {
        if ((playlist == null) || !playlist.isValidIndex(index)) {
            return;
        }
        // The index must be current and hold the loaded item. If a reloaded playlist has a
        // different track at the same index, that track is loaded afresh.
        boolean sameTrack = hasTrack() && playlist.isCurrentIndex(index)
                && AudioItem.areSame(loadedItem, playlist.getItem(index));
        // The same track while playing or preparing is left alone; only Paused resumes.
        if (sameTrack && (state == PlaybackState.Paused)) {
            resume();
        } else if (!sameTrack) {
            playlist.setCurrentIndex(index);
            playCurrent();
        }
    }

    /** After NEXT or PREVIOUS moved the playlist: plays the new track when one was loaded. */
    private void moved() {
        // While stopped, NEXT and PREVIOUS only move the selection and report TRACK_CHANGED,
        // without loading anything.
        if (hasTrack()) {
            playCurrent();
        } else {
            broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
        }
    }

    /** Loads the playlist's current track into the player and prepares it; it starts once prepared. */
    private void playCurrent() {
        AudioItem item = playlist.getCurrentItem();
        if (item == null) {
            stopPlayback();
            return;
        }
        // Listeners are attached once; reset returns an existing player to the idle state so
        // setDataSource may be called again.
        if (player == null) {
            player = new MediaPlayer();
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
        } else {
            player.reset();
        }
        // prepared stays false until onPrepared, so getPosition and getDuration return -1 in the
        // meantime.
        prepared = false;
        loadedItem = item;
        streaming = false;
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // For example, folder "songs" and uri "a.mp3" give "songs/a.mp3"; a null or empty
                // folder uses the uri as is.
                String path = ((folder != null) && !folder.isEmpty()) ? folder + "/" + item.uri : item.uri;
                AssetFileDescriptor fd;
                try {
                    fd = getAssets().openFd(path);
                } catch (FileNotFoundException e) {
                    fail(getString(R.string.error_asset_not_found));
                    return;
                }
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    // The descriptor can be closed as soon as setDataSource returns; the player
                    // does not depend on it afterwards.
                    fd.close();
                }
            } else if (item.type == AudioItem.TrackType.FILE) {
                player.setDataSource(item.uri);
            } else {
                // URL, STREAM and PLAYLIST tracks come here: a copy that the published map marks
                // as cached is played from its file, and otherwise the uri is played over the
                // network.
                AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILE);
                if ((cache != null) && cache.isCached(item.uri)) {
                    player.setDataSource(cache.getFilePath(item.uri));
                } else {
                    streaming = true;
                    player.setDataSource(item.uri);
                }
            }
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // prepareAsync returns at once; onPrepared starts the track only if the state is still
            // Preparing.
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
            // Any failure while loading stops playback and broadcasts ERROR, returning before the
            // track-change broadcasts.
            fail(getString(R.string.unable_to_access_file));
            return;
        }
        broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
        broadcast(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED")
                .putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingText()));
        // Preparing is set after loadedItem, so the notification built by setState already shows
        // the new title.
        setState(PlaybackState.Preparing);
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        } else if (state == PlaybackState.Preparing) {
            // onPrepared leaves it paused
            setState(PlaybackState.Paused);
        }
    }

    private void resume() {
        if (state != PlaybackState.Paused) {
            return;
        }
        // If the pause came during preparation, resume goes back to Preparing and lets onPrepared
        // start the track.
        if (prepared) {
            player.start();
            setState(PlaybackState.Playing);
        } else {
            setState(PlaybackState.Preparing);
        }
    }

    /** Stops playback and leaves the foreground; the loaded track is dropped. */
    private void stopPlayback() {
        if (player != null) {
            // reset keeps the player object for the next track; stopSelf ends the started service,
            // while bound clients can still keep it alive.
            player.reset();
        }
        prepared = false;
        streaming = false;
        loadedItem = null;
        // A pending start position is dropped so that it cannot apply to the next track loaded.
        startPosition = 0;
        setState(PlaybackState.Stopped);
        stopForeground(true);
        stopSelf();
    }

    private void fail(String message) {
        stopPlayback();
        broadcastError(message);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // A seek made before preparation finished is applied here; for example, seekTo(30000)
        // while preparing starts the track at 30 s.
        if (startPosition > 0) {
            mp.seekTo(startPosition);
            startPosition = 0;
        }
        // A track paused during preparation ends prepared but not started; resume then calls start
        // directly.
        if (state == PlaybackState.Preparing) {
            mp.start();
            setState(PlaybackState.Playing);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // COMPLETED lets the playlist apply its repeat mode; when it reports no next track,
        // playback stops.
        if ((playlist != null) && playlist.next(Playlist.AdvanceReason.COMPLETED)) {
            playCurrent();
        } else {
            stopPlayback();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail(getString(R.string.unable_to_access_file));
        // Returning true marks the error as handled, so the MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    /** Sets the state, keeps the playlist's copy, broadcasts it and updates the notification. */
    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        broadcast(new Intent(PREFIX + "broadcast.STATE_CHANGED")
                .putExtra(PREFIX + "extra.STATE", newState.name())
                .putExtra(PREFIX + "extra.PLAYER_TYPE", 0));
        // Only a loaded track shows the notification; in Stopped nothing is posted, and
        // stopPlayback removes the foreground notification.
        if (hasTrack()) {
            startForeground(NOTIFICATION_ID, buildNotification());
        }
    }

    private android.app.Notification buildNotification() {
        if (stopIntent == null) {
            previousIntent = serviceIntent(ACTION_PREVIOUS);
            pauseIntent = serviceIntent(ACTION_PAUSE);
            nextIntent = serviceIntent(ACTION_NEXT);
            stopIntent = serviceIntent(ACTION_STOP);
        }
        // A paused notification is not ongoing, so the user can swipe it away.
        boolean paused = (state == PlaybackState.Paused);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_play)
                .setContentTitle(getNowPlayingText())
                .setCategory(NotificationCompat.CATEGORY_TRANSPORT)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .setOngoing(!paused)
                .addAction(R.drawable.ic_skip_previous, getString(R.string.audio_action_previous), previousIntent)
                .addAction(paused ? R.drawable.ic_play : R.drawable.ic_pause,
                        getString(paused ? R.string.audio_action_play : R.string.audio_action_pause), pauseIntent)
                .addAction(R.drawable.ic_skip_next, getString(R.string.audio_action_next), nextIntent)
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.audio_action_stop), stopIntent);
        // Tapping the notification opens the owning screen by its class name; SINGLE_TOP reuses
        // that screen if it is already on top.
        if ((playlist != null) && (playlist.ownerClassName != null)) {
            Intent screen = new Intent().setClassName(this, playlist.ownerClassName)
                    .putExtra("fromNotification", true)
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            builder.setContentIntent(PendingIntent.getActivity(this, IdGenerator.next(), screen,
                    PendingIntent.FLAG_UPDATE_CURRENT | immutable()));
        }
        return builder.build();
    }

    private PendingIntent serviceIntent(String action) {
        return PendingIntent.getService(this, IdGenerator.next(),
                new Intent(action, null, this, AudioService.class), immutable());
    }

    private static int immutable() {
        // FLAG_IMMUTABLE exists from API 23; earlier versions get no extra flag.
        return (Build.VERSION.SDK_INT >= 23) ? PendingIntent.FLAG_IMMUTABLE : 0;
    }

    private void broadcastError(String message) {
        broadcast(new Intent(PREFIX + "broadcast.ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE", message));
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Uses another playlist; one that is not the same playlist stops playback first. */
    public void setPlaylist(Playlist newPlaylist) {
        // Three cases: the same object changes nothing; a new copy that isSameAs the old one keeps
        // playing; a different playlist or null stops a loaded track first.
        if ((newPlaylist != playlist) && hasTrack() && ((newPlaylist == null) || !newPlaylist.isSameAs(playlist))) {
            stopPlayback();
        }
        playlist = newPlaylist;
        if (playlist != null) {
            // The playlist gets the current state, so screens reading it see playback as it
            // stands.
            playlist.playbackState = state;
        }
    }

    /** The loaded track, else the playlist's current one, else {@link AudioItem#empty()}. */
    public AudioItem getCurrentItem() {
        if (loadedItem != null) {
            return loadedItem;
        }
        AudioItem item = (playlist != null) ? playlist.getCurrentItem() : null;
        return (item != null) ? item : AudioItem.empty();
    }

    /** The position in the loaded track in ms, or -1 when no track is prepared. */
    public int getPosition() {
        // A player always exists when prepared is true, since only onPrepared sets it and
        // playCurrent creates the player first.
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** The loaded track's length in ms, or -1 when no track is prepared. */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    /** The loaded track's title, or its uri when untitled; "" without a track. */
    public String getNowPlayingText() {
        if (loadedItem == null) {
            return "";
        }
        if ((loadedItem.title != null) && !loadedItem.title.isEmpty()) {
            return loadedItem.title;
        }
        return (loadedItem.uri != null) ? loadedItem.uri : "";
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPrevAction() {
        return ACTION_PREVIOUS;
    }

    public PlaybackState getState() {
        return state;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** Sets the repeat mode of the playlist. */
    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    /** Whether a track is loaded: preparing, playing or paused. */
    public boolean hasTrack() {
        return state != PlaybackState.Stopped;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** Whether the loaded track is played from the network, not from the track cache. */
    public boolean isStreaming() {
        // streaming keeps its value from the last load, but it is reported only while a track is
        // loaded.
        return hasTrack() && streaming;
    }

    /** Moves in the loaded track, or sets where it starts while it is prepared. */
    public void seekTo(int ms) {
        if (!hasTrack()) {
            return;
        }
        // Before preparation finishes, the position is stored in startPosition and applied in
        // onPrepared.
        if (prepared) {
            player.seekTo(ms);
        } else {
            startPosition = ms;
        }
        // The broadcast goes out even when the seek is only stored for later.
        broadcast(new Intent(PREFIX + "broadcast.POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", ms));
    }

    /** Whether a playlist handed over by a playlist service starts playing by itself; used once. */
    public void setAutoPlay(boolean autoPlay) {
        // takePlaylist resets the flag to false once it has started a track, so one setting starts
        // at most one hand-over.
        this.autoPlay = autoPlay;
    }
}
