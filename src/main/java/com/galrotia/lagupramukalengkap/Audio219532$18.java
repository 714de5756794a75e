package com.galrotia.lagupramukalengkap;

/**
 * Fills the track dialog from the item alone: only title and URL are known, and every other field
 * is blank.
 */
final class Audio219532$18 implements Runnable {
    final Audio219532 outer;
    final AudioItem item;

    Audio219532$18(Audio219532 audio219532, AudioItem paramAudioItem) {
        outer = audio219532;
        item = paramAudioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Audio219532.access$5300(outer);
        Audio219532.access$5500(outer);
        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackGenre = "";
        outer.trackComment = "";
        outer.trackUrl = item.url;
        Audio219532.access$5100(outer);
        outer.showTrackInfo = true;
        outer.showDialog(2);
    }
}
