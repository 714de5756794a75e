/*
 * Receives the TrackInfo loaded for one item and shows it in dialog 2 on outer. It closes dialog 3
 * and ends the lookup, takes artist, album and year from the result, and clears the shoutcast
 * field. Only after fillEmptyTrackInfoTexts does it set showingTrackInfo, reset the scroll and
 * show the dialog.
 */
package com.galrotia.lagupramukalengkap;

/**
 * Shows dialog 2 for item. A null TrackInfo still shows it, with artist, album and year left
 * blank. The title and description always come from item.
 */
final class Audio219508TrackInfoListener implements TrackInfoCallback
{

    final AudioItem item;
    final Audio219508    outer;

    Audio219508TrackInfoListener(final Audio219508 outer, final AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo inTrackInfo)
    {
        outer.removeDialog(3);
        outer.endTrackInfoLookup();
        outer.trackInfoTitle = item.title;
        // With no result, the three fields are blanked so values left from an earlier track do not
        // show.
        if(inTrackInfo != null)
        {
            outer.trackInfoArtist = inTrackInfo.artist;
            outer.trackInfoAlbum = inTrackInfo.album;
            outer.trackInfoYear = inTrackInfo.year;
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
}
