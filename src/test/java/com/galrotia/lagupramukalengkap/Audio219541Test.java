/*
 * Checks that on Audio219541 the download choice (group 12) queues any remote track that is not a
 * live stream, whatever its type. The first row is changed to a FILE track with an http uri, the
 * choice is made, and the host's cache service must then hold that uri as QUEUED.
 */
package com.galrotia.lagupramukalengkap;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

/** Where Audio219541 differs from Audio219540 in a rule. */
@RunWith(RobolectricTestRunner.class)
public class Audio219541Test {

    /** Download (group 12) takes any track on a server that is not a live stream, whatever its type. */
    @Test
    public void anyRemoteTrackCanBeDownloaded() {
        AppHost host = new AppHost();
        Audio219541 screen = Robolectric.buildActivity(Audio219541.class).setup().get();
        host.run();
        AudioItem item = (AudioItem)((PlaylistAdapter)((RecyclerView)screen.findViewById(R.id.recycler)).getAdapter()).getItem(0);
        // FILE type with an http address: the download is accepted for being remote, not for its
        // type.
        item.type = AudioItem.TrackType.FILE;
        item.uri = "http://localhost:1/a.mp3";

        RoboMenuItem download = new RoboMenuItem(0);
        download.setGroupId(12);
        screen.onContextItemSelected(download);
        // No host.run() follows the choice, so the state read is the one the choice itself left.
        assertEquals(CacheItem.CacheState.QUEUED, host.cacheService.getItem(item.uri).state);
    }
}
