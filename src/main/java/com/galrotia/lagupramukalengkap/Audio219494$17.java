package com.galrotia.lagupramukalengkap;

final class Audio219494$17 implements TrackInfoCallback
{

    final Audio219494 outer;
    final AudioItem item;

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo)
    {
        // Runs when track info arrives. A null trackInfo blanks the fields with "" instead of
        // null. Genre is always cleared, and editingTrackInfo is set before showDialog(2).
        outer.removeDialog(3);
        Audio219494.access$5300(outer);
        outer.trackTitle = item.title;
        if (trackInfo != null)
        {
            outer.trackArtist = trackInfo.artist;
            outer.trackAlbum = trackInfo.album;
            outer.trackYear = trackInfo.year;
        } else
        {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackYear = "";
        }
        outer.trackGenre = "";
        outer.trackPath = item.path;
        Audio219494.access$5100(outer);
        outer.editingTrackInfo = true;
        Audio219494.access$5500(outer);
        outer.showDialog(2);
    }

    Audio219494$17(final Audio219494 outer, final AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }
}
