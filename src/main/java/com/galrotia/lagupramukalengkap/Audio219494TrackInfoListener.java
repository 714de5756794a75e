/*
 * Receives the metadata read for one audio item and turns it into the owning Audio219494's track
 * info dialog. The callback closes dialog 3, ends the lookup, fills the owner's fields from the
 * captured item (title, description) and from the TrackInfo (artist, album, year), and then shows
 * dialog 2.
 */
package com.galrotia.lagupramukalengkap;

final class Audio219494TrackInfoListener implements TrackInfoCallback
{

    final Audio219494 outer;
    /**
     * Supplies the title and description, because the TrackInfo result carries only artist, album
     * and year.
     */
    final AudioItem item;

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo)
    {
        // Runs when track info arrives. A null trackInfo blanks the fields with "" instead of
        // null. Shoutcast is always cleared, and showingTrackInfo is set before showDialog(2).
        outer.removeDialog(3);
        outer.endTrackInfoLookup();
        outer.trackInfoTitle = item.title;
        if (trackInfo != null)
        {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.fillEmptyTrackInfoTexts();
        outer.showingTrackInfo = true;
        outer.resetTrackInfoScroll();
        outer.showDialog(2);
    }

    Audio219494TrackInfoListener(final Audio219494 outer, final AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }
}
