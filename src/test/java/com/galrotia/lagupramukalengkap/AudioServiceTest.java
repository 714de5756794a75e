/*
 * Drives AudioService under Robolectric through its start-command intents. Each outcome is checked
 * four ways at once: the newest STATE_CHANGED broadcast, the service's own state, the playlist's
 * playback state and its current index. setUp gives ShadowMediaPlayer a 1000 ms duration for each
 * registered source, builds the Audio219540 playlist from resources and hands it to a newly
 * created service, while a local receiver records every broadcast in order. Every command is
 * followed by idling the main looper so that queued work and broadcasts land before the
 * assertions, and complete() advances the clock by exactly one track length.
 */
package com.galrotia.lagupramukalengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String P = "com.galrotia.lagupramukalengkap.";

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() throws Exception {
        AppHost.newProcess();
        // Robolectric keys a FileDescriptor source by the descriptor object and the offset, and
        // every openFd makes a new descriptor: key the assets by their offset in the package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Only these two asset tracks get media info, keyed by their offset; ShadowMediaPlayer
        // rejects a source it has no info for. MediaInfo(1000, 0) means a 1000 ms track with no
        // preparation delay, so preparing finishes on the next idle.
        for (String track : new String[] {"track1.mp3", "track2.mp3"}) {
            try (AssetFileDescriptor fd = context.getAssets().openFd("Audio219540/" + track)) {
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(fd.getFileDescriptor(),
                    fd.getStartOffset(), fd.getLength()), new ShadowMediaPlayer.MediaInfo(1000, 0));
            }
        }
        // The remote URLs are keyed by their string value; the live stream is left out here and
        // registered only by nextFollowsTheShuffledOrder.
        register(R.string.stub_remote_track, R.string.stub_remote_playlist);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(P + "broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // LocalBroadcastManager delivers through the main looper, so this list fills only when
        // send(), complete() or an explicit idle runs it.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        service = Robolectric.buildService(AudioService.class).create().get();
        playlist = new Playlist.PlaylistExpander("Audio219540/playlist_698021_495624_219540", null)
            .fromResources(context, R.array.Audio219540_track_files, R.array.Audio219540_track_titles,
                R.array.Audio219540_track_descriptions, R.array.Audio219540_track_types).build();
        service.setPlaylist(playlist);
    }

    private void register(int... urls) {
        for (int url : urls) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context.getString(url)),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
    }

    /**
     * Delivers one command the way the system would, with the track index in TRACK_INDEX; the
     * tests pass -1 for commands that name no track. It then idles the main looper so that
     * preparation, state changes and broadcasts finish before the caller asserts.
     */
    private void send(String action, int index) {
        service.onStartCommand(new Intent(P + "audio.action." + action).putExtra(P + "extra.TRACK_INDEX", index), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the playing track run to its end. */
    private void complete() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    }

    /**
     * Scans all recorded broadcasts and keeps the last one whose action matches, so a repeated
     * broadcast yields the newest. It returns null when none was sent, and the caller's
     * getStringExtra then throws.
     */
    private Intent last(String broadcast) {
        Intent found = null;
        for (Intent intent : broadcasts) {
            found = intent.getAction().equals(P + "broadcast." + broadcast) ? intent : found;
        }
        return found;
    }

    /**
     * The state enum's name is compared case-sensitively with the extra, e.g. "Playing".
     */
    private void assertState(String state, int index) {
        assertEquals(state, last("STATE_CHANGED").getStringExtra(P + "extra.STATE"));
        assertEquals(state, service.getState().name());
        assertEquals(state, playlist.playbackState.name());
        assertEquals(index, playlist.getCurrentIndex());
    }

    @Test
    public void playsPausesResumesMovesSeeksAndStops() {
        send("PLAY", 0);
        assertState("Playing", 0);
        assertEquals("Lagu 35.1", service.getNowPlayingText());
        send("PAUSE", -1);
        assertState("Paused", 0);
        // A second PAUSE resumes: the test expects PAUSE to toggle between Paused and Playing.
        send("PAUSE", -1);
        assertState("Playing", 0);
        send("NEXT", -1);
        assertState("Playing", 1);
        send("PREVIOUS", -1);
        assertState("Playing", 0);
        // The seek is checked both through getPosition and through the SEEK_POSITION extra of the
        // newest POSITION_CHANGED broadcast.
        service.seekTo(400);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(400, service.getPosition());
        assertEquals(400, last("POSITION_CHANGED").getIntExtra(P + "extra.SEEK_POSITION", -1));
        // STOP is expected to keep the current index at 0.
        send("STOP", -1);
        assertState("Stopped", 0);
    }

    @Test
    public void completionFollowsTheRepeatMode() {
        // Index 4 is the last track: under ALL_TRACKS below, finishing it wraps to 0. With the new
        // playlist's initial repeat mode, finishing it is expected to stop and keep index 4.
        send("PLAY", 4);
        complete();
        assertState("Stopped", 4);
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send("PLAY", 1);
        // Kept so that assertNotSame can prove repeating the track sent a fresh TRACK_CHANGED
        // intent.
        Intent trackChange = last("TRACK_CHANGED");
        complete();
        assertState("Playing", 1);
        assertNotSame(trackChange, last("TRACK_CHANGED"));
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send("PLAY", 4);
        complete();
        assertState("Playing", 0);
    }

    @Test
    public void nextFollowsTheShuffledOrder() {
        // Registering the live stream as well lets every track reach Playing; without it, index 3
        // fails, as anUnregisteredSourceStopsWithAnError shows.
        register(R.string.stub_live_stream);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        // ALL_TRACKS makes next() wrap at the end of the shuffled order instead of stopping, so
        // the walk below can visit all size() tracks.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        int[] order = new int[playlist.size()];
        // The loop's update step calls next() after each read, so order[0] is the index before any
        // advance; the service is then expected to follow the same order on each NEXT.
        for (int i = 0; i < order.length; i++, playlist.next(Playlist.AdvanceReason.MANUAL)) {
            order[i] = playlist.getCurrentIndex();
        }
        send("PLAY", order[0]);
        for (int i = 1; i < order.length; i++) {
            send("NEXT", -1);
            assertState("Playing", order[i]);
        }
    }

    @Test
    public void anUnregisteredSourceStopsWithAnError() {
        // Index 3's source has no media info, so playback is expected to stop there and the ERROR
        // broadcast to carry the unable_to_access_file text.
        send("PLAY", 3);
        assertState("Stopped", 3);
        assertEquals(context.getString(R.string.unable_to_access_file),
            last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
    }
}
