/*
 * Fills audio's track-info fields from the item's title and description alone, blanking artist,
 * album, year and shoutcast, then replaces dialog 3 with dialog 2 and marks track info as showing.
 */
package com.galrotia.lagupramukalengkap;

final class ShowTrackInfoTask
implements Runnable {
    final AudioItem item;
    final Audio219531 audio;

    ShowTrackInfoTask(Audio219531 audio, AudioItem audioItem) {
        this.audio = audio;
        item = audioItem;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.endTrackInfoLookup();
        audio.prepareTrackInfoDialog();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoText();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
