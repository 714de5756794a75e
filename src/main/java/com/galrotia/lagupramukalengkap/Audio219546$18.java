package com.galrotia.lagupramukalengkap;

final class Audio219546$18 implements Runnable {
    final Audio219546 owner;
    final AudioItem item;

    Audio219546$18(final Audio219546 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio219546.access$5300(owner);
        Audio219546.access$5500(owner);

        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio219546.access$5100(owner);

        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
