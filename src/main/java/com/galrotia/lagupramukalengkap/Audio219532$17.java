package com.galrotia.lagupramukalengkap;

/**
 * Fills the track fields from the item and the fetched info, then shows dialog 2.
 */
final class Audio219532$17 implements TrackInfoCallback {
    final Audio219532 outer;
    final AudioItem item;

    Audio219532$17(Audio219532 audio219532, AudioItem paramAudioItem) {
        outer = audio219532;
        item = paramAudioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo paramTrackInfo) {
        outer.removeDialog(3);
        Audio219532.access$5300(outer);
        outer.trackTitle = item.title;
        // Null info still shows the dialog, with artist, album and genre blanked so values from an
        // earlier track are not shown.
        if (paramTrackInfo == null) {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackGenre = "";
        } else {
            outer.trackArtist = paramTrackInfo.artist;
            outer.trackAlbum = paramTrackInfo.album;
            outer.trackGenre = paramTrackInfo.genre;
        }
        outer.trackComment = "";
        outer.trackUrl = item.url;
        Audio219532.access$5100(outer);
        outer.showTrackInfo = true;
        Audio219532.access$5500(outer);
        outer.showDialog(2);
    }
}
