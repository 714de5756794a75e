package com.galrotia.lagupramukalengkap;

final class PlaylistLoadRunnable implements Runnable {
    final Audio219506 outer;

    final AudioItem item;

    PlaylistLoadRunnable(Audio219506 audio219506, AudioItem audioitem) {
        outer = audio219506;
        item = audioitem;
    }

    /**
     * Shows only the item's own title and description. The scroll goes to the top right after the
     * reset, before these fields are filled in.
     */
    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.resetTrackInfo();
        outer.prepareTrackInfoDialog();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoTextdata();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
