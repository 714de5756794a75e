package com.galrotia.lagupramukalengkap;

final class Audio219546$17 implements TrackInfoListener {
    final Audio219546 owner;
    final AudioItem item;

    Audio219546$17(final Audio219546 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onInfoLoaded(final TrackInfo result) {
        // Dialog 3 is removed before dialog 2 is shown.
        owner.removeDialog(3);
        Audio219546.access$5300(owner);
        owner.trackInfoTitle = item.title;
        if (result != null) {
            owner.trackInfoArtist = result.artist;
            owner.trackInfoAlbum = result.album;
            owner.trackInfoYear = result.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio219546.access$5100(owner);
        owner.showingTrackInfo = true;
        Audio219546.access$5500(owner);
        owner.showDialog(2);
    }
}
