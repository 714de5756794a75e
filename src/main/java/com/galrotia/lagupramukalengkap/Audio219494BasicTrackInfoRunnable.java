/*
 * Runnable that shows dialog 2 for an item with no looked-up metadata: it calls
 * endTrackInfoLookup, resets scrolling, writes the item's title and description with all other
 * fields blank, and runs fillEmptyTrackInfoTexts before opening the dialog.
 */
package com.galrotia.lagupramukalengkap;

final class Audio219494BasicTrackInfoRunnable
    implements Runnable
{

    final Audio219494 outer;
    final AudioItem item;

    @Override
    public final void run()
    {
        // Same as Audio219494TrackInfoListener but with no track info, so every field except title and path is
        // blank. Here resetTrackInfoScroll is called before the fields are set.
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

    /**
     * run reads both fields, so the item passed here decides what dialog 2 shows.
     */
    Audio219494BasicTrackInfoRunnable(final Audio219494 outer, final AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }
}
