/*
 * Runs as a task that closes dialog 3 on outer, ends the lookup and resets the scroll before any
 * field is written. Title and description come from item and the other four fields are blanked.
 * fillEmptyTrackInfoTexts then runs before showingTrackInfo is set and dialog 2 is shown.
 */
package com.galrotia.lagupramukalengkap;

/**
 * Shows dialog 2 for item with only its title and description. Every other field is cleared, as in
 * the null-TrackInfo case.
 */
final class Audio219508BasicTrackInfoRunnable implements Runnable
{

    final AudioItem item;
    final Audio219508    outer;

    Audio219508BasicTrackInfoRunnable(final Audio219508 outer, final AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.endTrackInfoLookup();
        outer.resetTrackInfoScroll();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.fillEmptyTrackInfoTexts();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
