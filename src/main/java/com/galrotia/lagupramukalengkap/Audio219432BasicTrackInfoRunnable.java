/*
 * Runnable that fills the outer activity's track info fields from the captured item alone and then
 * opens dialog 2. Artist, album, year and shoutcast are left empty, and only the title and
 * description come from the item.
 */
package com.galrotia.lagupramukalengkap;

final class Audio219432BasicTrackInfoRunnable implements Runnable
{
    final Audio219432 outer;
    final AudioItem trackItem;

    Audio219432BasicTrackInfoRunnable(Audio219432 audio219432, AudioItem audioitem)
    {
        outer = audio219432;
        trackItem = audioitem;
    }

    @Override
    public final void run()
    {
        // Dialog 3 is closed and the running fetch stopped before any field is written, and dialog
        // 2 opens last.
        outer.removeDialog(3);
        outer.stopCurrentTrackInfoFetch();
        outer.prepareTrackInfoDialog();
        outer.trackInfoTitle = trackItem.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = trackItem.description;
        outer.updateTrackInfoTextdata();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
