/*
 * Turns a TrackInfo result for one AudioItem into outer's info dialog. Title and description come
 * from the item, while artist, album and year come from the result, or are blank when it is null,
 * and shoutcast is always blank. Dialog 3 is closed and the lookup ended first, and the text is
 * refreshed before dialog 2 opens.
 */
package com.galrotia.lagupramukalengkap;

final class Audio219559TrackInfoListener implements TrackInfoCallback {

    Audio219559TrackInfoListener(final Audio219559 audio, final AudioItem item) {
        outer = audio;
        this.item = item;
    }

    final Audio219559 outer;

    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
        Audio219559.endTrackInfoLookup(outer);
        outer.trackTitle = item.title;
        if (trackInfo != null) {
            outer.trackArtist = trackInfo.artist;
            outer.trackAlbum = trackInfo.album;
            outer.trackYear = trackInfo.year;
        } else {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackYear = "";
        }
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        Audio219559.updateTrackInfo(outer);
        outer.showingTrackInfo = true;
        // Here resetTrackInfoScroll runs after the fields are filled and the flag is set.
        Audio219559.resetTrackInfoScroll(outer);
        outer.showDialog(2);
    }
}
