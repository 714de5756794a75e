package com.galrotia.lagupramukalengkap;

final class Audio219494$18
    implements Runnable
{

    final Audio219494 outer;
    final AudioItem item;

    @Override
    public final void run()
    {
        // Same as Audio219494$17 but with no track info, so every field except title and path is
        // blank. Here access$5500 is called before the fields are set.
        outer.removeDialog(3);
        Audio219494.access$5300(outer);
        Audio219494.access$5500(outer);
        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackYear = "";
        outer.trackGenre = "";
        outer.trackPath = item.path;
        Audio219494.access$5100(outer);
        outer.editingTrackInfo = true;
        outer.showDialog(2);
    }

    Audio219494$18(final Audio219494 outer, final AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }
}
