/*
 * Drives the Audio219540 playlist screen under Robolectric: playback controls, shuffle and repeat
 * modes, the track info dialog with stream stats, ringtones behind permission prompts, sharing,
 * caching, rotation, and the playlist service's expand, save and load cycle. Before each test,
 * openScreen starts a stub HTTP server on port 8765, runs AsyncTasks inline, creates an AppHost,
 * registers a receiver for playlist broadcasts and builds the activity. The helpers click and pick
 * row-menu items through the screen, then call host.run() so queued service work settles before
 * any assertion. actions() hands over the broadcast names collected since its previous call.
 */
package com.galrotia.lagupramukalengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import stub.StubServer;

/** The jobs of a playlist screen, on Audio219540 (its tracks: 2 bundled, a remote file, a live
 * stream, and a remote playlist of 2 tracks that the playlist service expands). */
@RunWith(RobolectricTestRunner.class)
public class Audio219540Test {
    /**
     * Prefix of the playlist service's action and broadcast names; actions() strips PREFIX +
     * "broadcast." to leave names such as PLAYLIST_SAVED.
     */
    private static final String PREFIX = "com.galrotia.lagupramukalengkap.Audio219540.PlaylistManager.";
    /**
     * Prefix of the playlist service's extra keys, here FILENAME, MAX_AGE_MILLISECS and STATUS.
     */
    private static final String EXTRA = "com.galrotia.lagupramukalengkap.PlaylistManager.extra.";

    private StubServer server;
    private AppHost host;
    private ActivityController<Audio219540> controller;
    private Audio219540 screen;
    /**
     * Playlist broadcasts in the order they arrived since the last actions() call, filled by the
     * receiver registered in openScreen.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void openScreen() {
        // Port 8765 is fixed because the live stream row's address on localhost uses it, as the
        // share and lastBadHtml assertions expect.
        server = StubServer.start(8765);
        // AsyncTasks run on the calling thread at once, so loaders finish inside the call that
        // starts them. cancellingTheProgressDialogStopsTheLookup overrides this to keep its task
        // pending.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        host = new AppHost();
        // Write-settings access starts out granted; the ringtone test denies it to reach the
        // permission prompt.
        allowWriteSettings(true);
        IntentFilter filter = new IntentFilter();
        // The receiver is registered before the activity is built, so broadcasts the service sends
        // during setup are caught.
        for (String action : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED" }) {
            filter.addAction(PREFIX + "broadcast." + action);
        }
        // An intent matches only if every category it carries is in the filter, so DEFAULT is
        // added for broadcasts sent with CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        controller = Robolectric.buildActivity(Audio219540.class).setup();
        screen = controller.get();
        // Running the host here lets the playlist work started by setup finish, so each test opens
        // on an expanded, saved playlist.
        host.run();
    }

    @After
    public void stopServer() {
        // Stopping the server frees port 8765 for the next test's openScreen.
        server.stop();
    }

    private static Context context() {
        return org.robolectric.RuntimeEnvironment.getApplication();
    }

    private PlaylistAdapter adapter() {
        return (PlaylistAdapter)((RecyclerView)screen.findViewById(R.id.recycler)).getAdapter();
    }

    private String trackTitle() {
        return ((TextView)screen.findViewById(R.id.track_title)).getText().toString();
    }

    /**
     * The click goes through the screen's onClick rather than the view, and host.run() then
     * settles the work it queued.
     */
    private void click(int id) {
        screen.onClick(screen.findViewById(id));
        host.run();
    }

    /**
     * The position travels as the item id and the action as the group id, which is how
     * onContextItemSelected reads a row-menu choice here.
     */
    private void contextItem(int group, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        host.run();
    }

    /**
     * Sets the write_settings app-op for this app's uid: MODE_ALLOWED grants it and MODE_ERRORED
     * denies it.
     */
    private void allowWriteSettings(boolean allowed) {
        shadowOf(context().getSystemService(AppOpsManager.class)).setMode("android:write_settings",
            android.os.Process.myUid(), context().getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /**
     * Empties the list after copying it, so each call returns only the broadcasts that arrived
     * since the previous call.
     */
    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : broadcasts) {
            actions.add(intent.getAction().substring((PREFIX + "broadcast.").length()));
        }
        broadcasts.clear();
        return actions;
    }

    @Test
    public void playlistServiceExpandsSavesAndLoadsASavedPlaylistUnderADayOld() throws Exception {
        // Nothing saved yet: the service expands the remote playlist entry and saves the result
        assertEquals(List.of("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), actions());
        // The five entries become six once the remote playlist entry is replaced by its two
        // tracks; index 4 is the first of those two.
        assertEquals(6, adapter().getItemCount());
        assertEquals("Remote Track One", ((AudioItem)adapter().getItem(4)).title);
        assertEquals(PlaylistStatus.SAVED, Audio219540_PlaylistManager.getStatus(screen));

        // A LOAD request for the saved file that accepts a copy up to 86400000 ms old, which is 24
        // × 60 × 60 × 1000, one day.
        Intent load = new Intent(PREFIX + "action.LOAD", null, screen, Audio219540_PlaylistManager.class)
            .putExtra(EXTRA + "FILENAME", "Audio219540_playlist.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L);
        screen.startService(load);
        host.run();
        // The copy saved during setup is under a day old, so it loads.
        assertEquals("PLAYLIST_LOADED", actions().get(0));

        // A playlist saved two days ago is stale
        File file = new File(screen.getFilesDir(), "Audio219540_playlist.json");
        JSONObject saved = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // The timestamp is moved to now minus 2 × 86400000 ms, two days back, which is past the
        // one-day limit of the same LOAD intent.
        saved.put("timestamp", System.currentTimeMillis() - 2 * 86400000L);
        Files.write(file.toPath(), saved.toString().getBytes(StandardCharsets.UTF_8));
        screen.startService(load);
        ShadowLooper.idleMainLooper();
        // The request is peeked before host.run() consumes it, to confirm the service got the same
        // LOAD action.
        Intent request = shadowOf((Application)context()).peekNextStartedService();
        host.run();
        assertEquals(load.getAction(), request.getAction());
        // The broadcast is read straight from the list, without actions(), so its extras stay
        // available; the STATUS extra must be STALE.
        Intent notLoaded = broadcasts.get(0);
        assertEquals("STALE", notLoaded.getStringExtra(EXTRA + "STATUS"));

        // Refresh expands and saves again
        actions();
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        host.run();
        // A refresh goes straight to expanding, so no PLAYLIST_NOT_LOADED comes before it.
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), actions());
    }

    @Test
    public void controlsPlayPauseSkipSeekStopAndShowErrors() {
        // Row 1 is the second bundled track, whose total time shows as 0:01.
        screen.onItemClick(1);
        host.run();
        assertTrue(host.audioService.isPlaying());
        assertEquals("Lagu 35.2", trackTitle());
        assertEquals("0:01", ((TextView)screen.findViewById(R.id.time_total)).getText().toString());

        click(R.id.pause);
        assertTrue(host.audioService.isPaused());
        click(R.id.play);
        assertTrue(host.audioService.isPlaying());
        // Resuming keeps the playlist on index 1 instead of going back to the top.
        assertEquals(1, host.audioService.getPlaylist().getCurrentIndex());

        click(R.id.next);
        // Next moves to row 2, the remote file, and prev returns to row 1.
        assertEquals("Remote track", trackTitle());
        click(R.id.prev);
        assertEquals("Lagu 35.2", trackTitle());

        SeekBar seekBar = (SeekBar)screen.findViewById(R.id.seekbar);
        // The listener is called as for a drag by the user (fromUser true); the progress of 500 is
        // expected to become position 500 unchanged.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 500, true);
        host.run();
        assertEquals(500, host.audioService.getPosition());

        screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        host.run();
        assertTrue(host.audioService.isStopped());

        // A track that cannot be played shows the error in place of the title
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> null);
        screen.onItemClick(2);
        host.run();
        assertFalse(host.audioService.isPlaying());
        assertEquals(screen.getString(R.string.unable_to_access_file), trackTitle());
    }

    @Test
    public void shuffleAndRepeatModesAreSavedAndRestored() {
        // One shuffle click turns the sequential default into SHUFFLE.
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService.getShuffleMode());
        click(R.id.indicator_repeat);
        // ALL_TRACKS takes two clicks, so the repeat mode passes one other mode on the way; the
        // toast names the mode reached.
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audioService.getRepeatMode());
        assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());

        // A second screen on the same AppHost must pick up the saved modes. One repeat click then
        // reaching OFF, and one shuffle click reaching SEQUENTIAL, follow only if ALL_TRACKS and
        // SHUFFLE were restored.
        Audio219540 again = Robolectric.buildActivity(Audio219540.class).setup().get();
        host.run();
        // The field is swapped so that click() acts on the new activity.
        screen = again;
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, host.audioService.getRepeatMode());
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.audioService.getShuffleMode());
    }

    @Test
    public void trackInfoShowsTagsAndStreamStatsAndSkipsABadPage() throws Exception {
        // Robolectric keys file descriptors through this transform. Naming them by offset lets the
        // metadata below match the descriptor the screen opens for the same asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor afd = screen.getAssets().openFd("Audio219540/track1.mp3");
        // The key is the bundled asset's descriptor, start offset and length, the same ones row 0
        // plays from.
        DataSource track = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Kak Pembina");
        ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_YEAR, "1961");

        // The group-6 choice opens the dialog whose fields are read next, filled from the
        // retriever's metadata.
        contextItem(6, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Kak Pembina", ((TextView)dialog.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("1961", ((TextView)dialog.findViewById(R.id.year_text)).getText().toString());
        // No album was added, so the album line is hidden instead of left empty.
        assertEquals(View.GONE, dialog.findViewById(R.id.album_text).getVisibility());
        // The dialog is removed so that the next lookup builds a new one rather than reusing this
        // one.
        screen.removeDialog(2);

        // The stream's song title on the stub server must end the dialog's title line.
        server.setSongTitle("Siaga, Penggalang");
        contextItem(6, 3);
        dialog = ShadowDialog.getLatestDialog();
        String stats = ((TextView)dialog.findViewById(R.id.shoutcast_text)).getText().toString();
        assertTrue(stats, stats.contains(screen.getString(R.string.metadata_status_online)));
        // The stats must hold the max-listeners line formatted with 32.
        assertTrue(stats, stats.contains(screen.getString(R.string.metadata_max_listeners, 32)));
        assertTrue(((TextView)dialog.findViewById(R.id.title_text)).getText().toString().endsWith("Siaga, Penggalang"));

        // A bad status page is not fetched again
        server.setStatusPageBroken(true);
        contextItem(6, 3);
        // With the status page broken, the screen records the stream address in lastBadHtml.
        assertEquals("http://localhost:8765/stream", screen.lastBadHtml);
        server.setStatusPageBroken(false);
        screen.removeDialog(2);
        // The page works again, yet the stats stay hidden, because an address recorded as bad is
        // not fetched again.
        contextItem(6, 3);
        dialog = ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());

        // No pending track: the lookup ends with the failure toast
        screen.showDialog(3);
        // Idling lets the lookup that the dialog starts end before the toast is read.
        ShadowLooper.idleMainLooper();
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancellingTheProgressDialogStopsTheLookup() {
        // Tasks handed to the executor are dropped, so the lookup stays pending and its progress
        // dialog stays up.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        RoboMenuItem item = new RoboMenuItem(3);
        item.setGroupId(6);
        // Row 3 is the live stream; the choice is made directly, without contextItem's host.run().
        screen.onContextItemSelected(item);
        ShadowLooper.idleMainLooper();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertNotNull(screen.trackInfoLoader);
        // Cancelling must clear both the loader and the pending item.
        progress.cancel();
        ShadowLooper.idleMainLooper();
        assertNull(screen.trackInfoLoader);
        assertTrue(screen.pendingTrackInfoItem == null);
    }

    @Test
    public void setsRingtoneNotificationSoundAndAlarmWithPermissions() {
        ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        // With write-settings denied, the group-1 choice for row 0 first asks in an AlertDialog.
        allowWriteSettings(false);
        contextItem(1, 0);
        AlertDialog request = (AlertDialog)ShadowDialog.getLatestDialog();
        request.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent settings = shadowOf(screen).getNextStartedActivity();
        // The positive button opens the system write-settings page, and no ringtone is set yet.
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));

        allowWriteSettings(true);
        shadowOf(screen).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Once both permissions are granted, the settings page's result is fed back by hand, which
        // sets the ringtone.
        screen.onActivityResult(50, Activity.RESULT_OK, null);
        host.run();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));

        // With permissions already in place, the notification and alarm sounds are set for row 1
        // straight away.
        contextItem(2, 1);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));
        contextItem(3, 1);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));

        // Row 3 is the live stream, which cannot become the alarm; the toast names the alarm
        // sound.
        contextItem(3, 3);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
            ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesATrackAndWhatIsPlaying() {
        contextItem(4, 1);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // A bundled track is shared by title alone, with no address.
        assertEquals("Listening to Lagu 35.2", share.getStringExtra(Intent.EXTRA_TEXT));

        // While the live stream plays, sharing from the options menu shares what is playing, with
        // its address.
        screen.onItemClick(3);
        host.run();
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        share = shadowOf(screen).getNextStartedActivity();
        assertEquals("Listening to Live radio http://localhost:8765/stream", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void cachesARemoteTrackShowsItInTheListAndDeletesIt() {
        // Row 2 is the remote file, and its uri is the cache key.
        String uri = ((AudioItem)adapter().getItem(2)).uri;
        // Because AsyncTasks run inline and contextItem calls host.run(), the file is already
        // cached when the call returns.
        contextItem(12, 2);
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        assertTrue(cache.isCached(uri));
        assertTrue(new File(cache.getFilePath(uri)).exists());
        click(R.id.pause); // the list follows the cache when the player's state changes
        RecyclerView list = (RecyclerView)screen.findViewById(R.id.recycler);
        // Measuring and laying out the list makes it bind view holders, so row 2's state icon can
        // be read.
        list.measure(1000, 2000);
        list.layout(0, 0, 1000, 2000);
        android.widget.ImageView state = (android.widget.ImageView)list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.row_state);
        assertEquals(R.drawable.stat_sys_download, shadowOf(state.getDrawable()).getCreatedFromResId());

        // The group-19 choice removes the track from the cache.
        contextItem(19, 2);
        assertFalse(cache.isCached(uri));
    }

    @Test
    public void rotationKeepsTheTrackInfoDialogAndStatus() {
        contextItem(6, 1);
        // The activity is recreated, as on a rotation, while the track info dialog for row 1 is
        // showing.
        controller.recreate();
        screen = controller.get();
        host.run();
        // The new activity still shows the dialog and keeps the title it showed.
        assertTrue(screen.showingTrackInfo);
        assertEquals("Lagu 35.2", screen.trackInfoTitle);

        // Nothing played in this test, so going to the current track only shows a toast.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }
}


